/*
 * Holds one OCI connection. connect() opens the socket, starts a single-thread executor for
 * transactions and starts a Parser thread that feeds the socket reader into OCIParser. OCIParser
 * dispatches tags to its registered listeners: the session itself for "version", running
 * transactions, and registered SessionListeners. Transactions run one at a time on the executor
 * and write requests through send(). disconnect() first hands an error to unfinished transactions
 * and to listeners, then shuts down the executor, stops the parser and closes the socket. A parser
 * failure that happens while the session is connected triggers a disconnect. connect() must
 * precede executeTransaction() and send(), since the writer and the executor are created there.
 */
package org.lansavel.broadsoft.transaction;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transport.OCISocket;
import org.lansavel.util.MmxLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Session implements OCIParser.IOciEventListener {
    private final static boolean LOCAL_LOGV = true;
    private final static boolean LOCAL_LOGD = true;

    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    private final OCIParser mOciParser;
    /**
     * Guarded by its own monitor. Terminated entries are pruned only when a new transaction is
     * submitted.
     */
    private final Set<Transaction> mExecutingTransactions;
    private final String mUserId;
    private OutputStreamWriter mWriter;
    private ExecutorService mExecutorService;
    private String mUserUid;
    private boolean mIsConnected;
    /**
     * Checked by the Parser thread between parse passes; it is set by disconnect().
     */
    private boolean mStopParser;
    private final String mSessionId;
    private Set<SessionListener> mSessionListeners;
    private String mVersion;
    private OCISocket mOciSocket;

    /**
     * Replaced on each connect().
     */
    private volatile Thread mParserThread;

    public Session(String userId, Context context, RegisterAuthentication.UserType userType) {

        mExecutingTransactions = new HashSet<Transaction>();

        if (LOCAL_LOGD) {
            MmxLog.d("Session: Session: userId [" + userId + "], userType=" + userType);
        }
        this.mUserId = userId;
        UUID uuid = UUID.randomUUID();
        // A random id fixed for the life of the session; it is also used in the Parser thread's
        // name.
        this.mSessionId = uuid.toString();
        mOciParser = new OCIParser(userType);

        // The shared BsContext is initialised only by the first session created while it is
        // uninitialised.
        if (!BsContext.isInitialized()) {
            BsContext.initialize(context);
        }
    }

    void setUserUid(String userUid) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: setUserUid: [" + userUid + "]");
        }

        mUserUid = userUid;
    }

    String getUserUid() {
        return mUserUid;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void connect(final String host, final int port, final boolean ssl) throws IOException {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: connect");
        }

        String s = host.trim();
        if (s.indexOf(HTTPS_SCHEME) == 0) {
            // A mismatch between the flag and the scheme is only logged; the ssl argument alone
            // decides how OCISocket connects.
            if (!ssl) {
                MmxLog.i("Session: connect: SSL=" + ssl + "; but scheme says: " + HTTPS_SCHEME);
            }
            s = s.substring(HTTPS_SCHEME.length());
        } else if (s.indexOf(HTTP_SCHEME) == 0) {
            if (ssl) {
                MmxLog.i("Session: connect: SSL=" + ssl + "; but scheme says: " + HTTP_SCHEME);
            }
            s = s.substring(HTTP_SCHEME.length());
        }

        mOciSocket = new OCISocket(s, port, ssl);
        mOciSocket.connect();

        // Registered before the parser thread starts, so the server's first "version" tag is not
        // missed.
        registerListeners(mOciParser);

        mStopParser = false;

        mWriter = mOciSocket.getOutputStream();
        mExecutorService = Executors.newSingleThreadExecutor();

        if (LOCAL_LOGD) {
            MmxLog.d("Session: connect: created executor [" + mExecutorService + "]");
        }

        // Set only after the steps that can throw, so a connect that throws leaves the session
        // reported as disconnected. Set before the parser starts, so a parser failure disconnects.
        mIsConnected = true;

        // The parser starts after mWriter and the executor are assigned.
        mParserThread = new Parser();
        mParserThread.start();
    }

    public void disconnect() {
        disconnect(new BSError("TERMINATED"));
    }

    public void disconnect(BSError error) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: disconnect: connected=" + mIsConnected + "; [" + error + "]");
        }

        // Cleared first, so that parser exceptions caused by the shutdown below reach
        // processParsingException with mIsConnected false and do not start a second disconnect.
        mIsConnected = false;

        if (LOCAL_LOGD) {
            MmxLog.d("Session: disconnect: unregistering listeners and transaction");
        }
        // propagate error to registered listeners and executing transactions
        propagateErrorToListeners(error);

        unregisterListeners(mOciParser);

        if (mExecutorService != null) {
            // shutdown() lets a transaction that is already running finish but refuses new ones,
            // which executeTransaction turns into a TERMINATED error.
            mExecutorService.shutdown();
        }
        if (LOCAL_LOGD) {
            MmxLog.d("Session: disconnect: stop the parser flag ON");
        }
        mStopParser = true;
        if (mOciParser != null) {
            // The flag and cancel() stop the parse loop; closing the socket next unblocks a Parser
            // thread that is waiting on the reader.
            mOciParser.cancel();
        }

        if (LOCAL_LOGD) {
            MmxLog.d("Session: disconnect: closing socket");
        }

        if (mOciSocket != null) {
            mOciSocket.close();
        }

        if (LOCAL_LOGD) {
            MmxLog.d("Session: disconnect: done");
        }
    }

    public void executeTransaction(final Transaction transaction) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session.executeTransaction: currently executing: " + mExecutingTransactions.size());
        }
        // Unfinished transactions stay in the set and are only logged; the single-thread executor
        // runs the new one after them.
        synchronized (mExecutingTransactions) {
            if (!mExecutingTransactions.isEmpty()) {
                Iterator<Transaction> tmpIt = mExecutingTransactions.iterator();
                while (tmpIt.hasNext()) {
                    Transaction executingTransaction = tmpIt.next();
                    if (executingTransaction.getStep() == Transaction.TransactionStep.TERMINATED) {
                        tmpIt.remove();
                        if (LOCAL_LOGD) {
                            MmxLog.d("Session: executeTransaction: removed [" + executingTransaction + "]");
                        }
                    } else {
                        MmxLog.i("Session: executeTransaction: still executing [" + executingTransaction + "]");
                    }
                }

            }
        }

        if (LOCAL_LOGD) {
            MmxLog.d("Session: executeTransaction: new transaction: [" + transaction + "]");
        }

        // The session and the parser are attached before the task is queued, because the
        // transaction uses both as soon as it runs.
        transaction.setSession(this);
        transaction.setParser(mOciParser);

        synchronized (mExecutingTransactions) {
            mExecutingTransactions.add(transaction);
        }

        if (mExecutorService.isShutdown() && LOCAL_LOGD) {
            MmxLog.d("mExecutorService.isShutdown()");
        }

        if (mExecutorService.isTerminated() && LOCAL_LOGD) {
            MmxLog.d("mExecutorService.isTerminated()");
        }

        // Requires a prior connect(), since mExecutorService is assigned only there. After a
        // disconnect the executor refuses it, and the transaction ends with the error that
        // disconnect gives unfinished ones.
        try {
            mExecutorService.execute(transaction);
        } catch (RejectedExecutionException e) {
            transaction.terminate(new BSError("TERMINATED"));
        }

    }

    /**
     * Register listeners on OCIParser
     * 
     * @param listener
     */
    public void registerListener(SessionListener listener) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: registerListener: " + listener);
        }

        if (mSessionListeners == null) {
            mSessionListeners = new HashSet<SessionListener>();
        }
        // Adding the same listener twice registers its tags only once; the second call only logs a
        // warning.
        if (mSessionListeners.add(listener)) {
            listener.registerListeners(mOciParser);
        } else {
            MmxLog.w("Session: registerListener: WARNING already contains listener");
        }
    }

    public void unregisterListener(SessionListener listener) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: unregisterListener: " + listener);
        }

        if (mSessionListeners != null) {
            // Tags are unregistered only for a listener that is in the set; a listener never
            // registered gets a warning and no parser calls.
            if (mSessionListeners.remove(listener)) {
                listener.unregisterListeners(mOciParser);
            } else {
                MmxLog.w("Session: unregisterListener: WARNING listener has not been registered");
            }
        }
    }

    /**
     * Send the string straight to OCIServer
     * 
     * @param str
     *            the text to be sent
     * @throws IOException
     *             if stream has been closed
     */
    void send(String str) throws IOException {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: send [" + str + "]");
        }

        // FIXME ok to crash if stream just been closed ?
        mWriter.write(str);
        // Flushes after every document, so each request reaches the server before the transaction
        // waits for the reply.
        mWriter.flush();
    }

    /**
     * Only "version" is registered for the session itself, so the other parser callbacks are left
     * empty.
     */
    @Override
    public void onNonceReceived(final String nonce) {
    }

    @Override
    public void onErrorReceived(BSError error) {

    }

    @Override
    public void onVersionReceived(String version) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: onVersionReceived [" + version + "]");
        }

        // The session stops listening after the first version, so a later "version" tag cannot
        // change mVersion; RegisterTransaction reads this value into its requests.
        mOciParser.unregisterListener("version", this);
        mVersion = version;
    }

    @Override
    public void onDocumentParsed(String event) {
    }

    @Override
    public void onCommand(final String command, final Parsable cp) throws InterruptedException {
    }

    @Override
    public void onDocument() {

    }

    @Override
    public void onUserUidReceived(final String userUid) {

    }

    /**
     * register listener that are parser level
     * 
     * @param parser
     */
    private void registerListeners(OCIParser parser) {
        parser.registerListener("version", this);

        if (LOCAL_LOGD) {
            MmxLog.d("Session: registerListeners: done");
        }
    }

    private void unregisterListeners(OCIParser parser) {
        parser.unregisterListener("version", this);
        if (LOCAL_LOGD) {
            MmxLog.d("Session: unregisterListeners: done");
        }
    }

    public int countListeners() {
        // Returns 0 when no listener was ever registered, because the set is created lazily.
        int total = 0;
        if (mSessionListeners != null) {
            total = mSessionListeners.size();
        }

        return total;

    }

    private void propagateErrorToListeners(BSError error) {
        if (LOCAL_LOGD) {
            MmxLog.d("Session: propagateErrorToListeners: error [" + error + "], mExecutingTransaction ["
                    + mExecutingTransactions.size() + "], listeners=" + countListeners());
        }
        // notify transactions listeners
        final Set<Transaction> transactions;
        synchronized (mExecutingTransactions) {
            // A copy is taken under the lock so that error callbacks run without holding the
            // monitor and cannot disturb the iteration. Transactions already TERMINATED are
            // skipped.
            transactions = new HashSet<Transaction>(mExecutingTransactions);
        }
        if (!transactions.isEmpty()) {
            for (Transaction transaction : transactions) {
                if (transaction.getStep() != Transaction.TransactionStep.TERMINATED) {
                    transaction.onErrorReceived(error);
                }
            }
        }

        // notify general purpose listeners
        if (countListeners() > 0) {
            for (SessionListener listener : mSessionListeners) {
                listener.onErrorReceived(error);
            }
        } else {
            return;

        }
    }

    /**
     * This will receive all documents parsed by OCIParser and notify attached listeners
     * 
     * 
     */
    class Parser extends Thread {

        public Parser() {
            super("Parser: " + mSessionId);
        }

        @Override
        public void run() {
            // TODO fix logic flow
            // keep the thread alive when there a connection
            // exit when disconnecting
            // start the thread when connecting
            try {
                // One pull parser and one reader are kept for the whole connection. Each pass
                // rebinds the same reader and lets mOciParser.parse consume the next input. The
                // loop ends when the stop flag is set or the socket reports that it is
                // disconnected.
                final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                final Reader reader = mOciSocket.getReader();
                while (!mStopParser && mOciSocket.isConnected()) {
                    if (LOCAL_LOGD) {
                        MmxLog.d("Session.Parser: run");
                    }

                    xpp.setInput(reader);
                    mOciParser.parse(xpp);
                }

                if (LOCAL_LOGD) {
                    MmxLog.d("Session.Parser: run: connected=" + mOciSocket.isConnected() + ", stopped=" + mStopParser);
                }
            } catch (IOException ioe) {
                // Each failure is mapped to an error type (IO, PARSING or UNKNOWN) that carries
                // the exception message.
                processParsingException(ioe, new BSError("IO", ioe.getMessage()));
            } catch (XmlPullParserException xppe) {
                processParsingException(xppe, new BSError("PARSING", xppe.getMessage()));
            } catch (InterruptedException ie) {
                processParsingException(ie, new BSError("UNKNOWN", ie.getMessage()));
            }
        }
    }

    private void processParsingException(Exception e, BSError error) {
        // Only a failure while connected disconnects and spreads the error; a failure after
        // disconnect() has started is just logged.
        if (mIsConnected) {
            MmxLog.i(e, "Session.Parser: processParsingException");
            disconnect(error); // connection might be closed to parse method can throw exception
        } else {
            MmxLog.v("Session.Parser: run: " + e); // connection might be closed to parse method can throw exception
        }

    }

    public String getSesionId() {
        return mSessionId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        // mSessionListeners appears as null until the first registerListener call.
        return "Session [mUserUid=" + mUserUid + ", mIsConnected=" + mIsConnected + ", mStopParser=" + mStopParser
                + ", mSessionListeners=" + mSessionListeners + ", mSessionId=" + mSessionId + ", mUserId=" + mUserId
                + ", mVersion=" + mVersion + "]";
    }
}
