/*
 * Opens its own session as a CALL_CLIENT for the configured user. Its work is split across three
 * callbacks tied together by transaction ids. execute connects with the host, port and secure
 * flag, tells the listener it connected and starts the login (id 0). When the login ends, either
 * the error is reported and the session disconnected, or one GET (id 1) is built with a request
 * per service. Each GET step delivers one parsed reply, which is passed on according to its parser
 * type. When the GET ends, the result is reported and the session disconnected.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.parser.UserCallForwardingAlwaysParser;
import org.lansavel.broadsoft.parser.UserCallForwardingBusyParser;
import org.lansavel.broadsoft.parser.UserCallForwardingNoAnswerParser;
import org.lansavel.broadsoft.parser.UserCallingLineIDDeliveryBlockingParser;
import org.lansavel.broadsoft.parser.UserDoNotDisturbParser;
import org.lansavel.broadsoft.parser.UserPersonalPhoneListListParser;
import org.lansavel.broadsoft.parser.UserPhoneDirectoryListParser;
import org.lansavel.broadsoft.parser.UserSimultaneousRingPersonalParser;
import org.lansavel.broadsoft.parser.UserThirdPartyVoiceMailSupportParser;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.GetTransaction;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.LoginTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

/**
 * Connects to the server, logs in and issues a {@link GetTransaction} for the requested
 * {@link PbxGetListener.PbxService}s. Each parsed reply is forwarded to the
 * {@link PbxGetListener}; the session is disconnected once the login fails or the GET
 * transaction terminates.
 */
public class PbxGetExecutor extends BsConnectingExecutor
        implements ITransactionListener, Callable<BsExecutor> {

    /**
     * Compile-time switches for verbose and debug logging.
     */
    private static final boolean LOCAL_LOGV = false;
    private static final boolean LOCAL_LOGD = true;

    /**
     * May be null; every notification checks for that.
     */
    private final PbxGetListener mListener;
    private final Set<PbxGetListener.PbxService> mServices;

    /**
     * These ids let the shared callbacks tell login events from GET events.
     */
    private static final int LOGIN_ID = 0;
    private static final int GET_ID = 1;

    PbxGetExecutor(Context context, BroadsoftConfiguration config, Set<PbxGetListener.PbxService> services,
            PbxGetListener listener) {

        super(config);

        mListener = listener;

        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet, and NullPointerException for null.
        mServices = EnumSet.copyOf(services);

        // mUserId is an inherited field, read after super(config) has run.
        mSession = new Session(mUserId, context, RegisterAuthentication.UserType.CALL_CLIENT);
    }

    @Override
    public Session execute() {
        super.execute();

        if (LOCAL_LOGD) {
            MmxLog.d("PbxGetExecutor: execute");
        }

        try {
            if (LOCAL_LOGV) {
                MmxLog.v("PbxGetExecutor: execute: Creates and then executes the connection with "
                        + "host address: " + mHostAddress + "; port: " + mPort + "; isSecure:"
                        + BroadsoftManager.getManager().isSecure());
            }
            // The secure flag is read from BroadsoftManager at this moment, not from the
            // configuration.
            mSession.connect(mHostAddress, mPort, BroadsoftManager.getManager().isSecure());
            if (LOCAL_LOGD) {
                MmxLog.d("PbxGetExecutor: execute: connected");
            }

            // The listener hears onConnected before the login is even sent.
            if (mListener != null) {
                mListener.onConnected();
            }

            // The login completes asynchronously; onTerminated with LOGIN_ID continues the
            // sequence.
            LoginTransaction login = new LoginTransaction(LOGIN_ID, this, mPassword);
            mSession.executeTransaction(login);

        }
        catch (IOException ioe) {
            // A connect or login-start failure is reported as "IO" for I/O errors and "UNKNOWN"
            // otherwise. The session is disconnected here.
            MmxLog.w(ioe, "PbxGetExecutor: execute");
            setExecuting(false);
            safeDisconnect();
            if (mListener != null) {
                mListener.onError(new BSError("IO", "connection error"));
            }
        }
        catch (Exception e) {
            // Any other failure is reported as "UNKNOWN", also after disconnecting.
            MmxLog.w(e, "PbxGetExecutor: execute");
            setExecuting(false);
            safeDisconnect();
            if (mListener != null) {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        // Always null; callers get no session from this executor.
        return null;
    }

    @Override
    public void onTransactionStep(Transaction transaction) {
        // Only GET steps are handled; login steps carry nothing to forward.
        switch (transaction.getId()) {
            case // start of GET
                    GET_ID:
                if (mListener != null) {
                    Transaction.TransactionMessage message = transaction.getExtra();
                    Parsable parsable = message.getParsable();
                    String tag = message.getTag();
                    OCIParser.CommandId commandId = OCIParser.getCommandId(tag);

                    // dispatch the parsed reply by its type
                    if (parsable instanceof UserPersonalPhoneListListParser) {
                        // List parsers are forwarded only when the reply's tag maps to the
                        // matching get-list command id. For example, a
                        // UserPhoneDirectoryListParser reply whose tag maps to another command is
                        // dropped silently.
                        if (commandId == OCIParser.CommandId.USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID) {
                            List<UserPersonalPhoneListListParser.Entry> entries = 
                                    ((UserPersonalPhoneListListParser) parsable).getElements();
                            mListener.onPersonalPhoneListList(entries);
                        }
                    } else if (parsable instanceof UserPhoneDirectoryListParser) {
                        if (commandId == OCIParser.CommandId.USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID) {
                            List<UserPhoneDirectoryListParser.Element> elements = 
                                    ((UserPhoneDirectoryListParser) parsable).getElements();
                            mListener.onPhoneDirectoryList(elements);
                        }
                    } else if (parsable instanceof RemoteOffice) {
                        mListener.onRemoteOffice((RemoteOffice) parsable);
                    } else if (parsable instanceof UserCallForwardingAlwaysParser) {
                        mListener.onCallForwardingAlways((UserCallForwardingAlwaysParser) parsable);
                    } else if (parsable instanceof UserCallForwardingBusyParser) {
                        mListener.onCallForwardingBusy((UserCallForwardingBusyParser) parsable);
                    } else if (parsable instanceof UserCallForwardingNoAnswerParser) {
                        mListener.onCallForwardingNoAnswer(
                                (UserCallForwardingNoAnswerParser) parsable);
                    } else if (parsable instanceof UserCallingLineIDDeliveryBlockingParser) {
                        mListener.onCallingLineIDDeliveryBlocking(
                                (UserCallingLineIDDeliveryBlockingParser) parsable);
                    } else if (parsable instanceof UserDoNotDisturbParser) {
                        mListener.onDoNotDisturb((UserDoNotDisturbParser) parsable);
                    } else if (parsable instanceof UserSimultaneousRingPersonalParser) {
                        mListener.onSimultaneousRingPersonal(
                                (UserSimultaneousRingPersonalParser) parsable);
                    } else if (parsable instanceof UserThirdPartyVoiceMailSupportParser) {
                        mListener.onThirdPartyVoiceMailSupport(
                                (UserThirdPartyVoiceMailSupportParser) parsable);
                    }
                }
                break;
            default:
                // does not happen
                break;
        }
    }

    @Override
    public void onTerminated(Transaction transaction) {

        if (LOCAL_LOGD) {
            MmxLog.d("PbxGetExecutor.onTerminated: " + transaction);
        }

        BSError error = transaction.getError();
        int transactionId = transaction.getId();
        switch (transactionId) {
            case LOGIN_ID:
                if (error != null) {
                    // The finally makes sure the session is disconnected even if the listener
                    // throws.
                    try {
                        if (mListener != null) {
                            mListener.onError(error);
                        }
                    } finally {
                        safeDisconnect();
                    }
                } else {
                    if (LOCAL_LOGV) {
                        MmxLog.v("PbxGetExecutor.onTerminated: issuing get request");
                    }
                    // logged in - request the services
                    GetTransaction request = new GetTransaction(GET_ID,
                            PbxGetExecutor.this);
                    // An EnumSet iterates in enum declaration order, so requests are added in that
                    // order whatever order the caller used.
                    for (PbxGetListener.PbxService service : mServices) {
                        request.addRequest(service);
                    }
                    mSession.executeTransaction(request);
                }
                break;
            case GET_ID:
                // Success or error is reported first, then the session is always disconnected,
                // even if the listener throws.
                try {
                    if (mListener != null) {
                        if (error != null) {
                            mListener.onError(error);
                        } else {
                            mListener.onSuccess();
                        }
                    }
                } finally {
                    safeDisconnect();
                }
                break;
            default:
                // does not happen
                break;
        }
    }

    @Override
    public void onProcessing(Transaction transaction) {
        // does nothing
    }
}
