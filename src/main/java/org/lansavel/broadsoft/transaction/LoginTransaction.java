/*
 * Logs a user in through a fixed chain of requests: register authentication, authentication
 * request, then a login request signed with the password and the nonce the server returns. execute
 * sends the first request and then runs loop, which consumes messages from the task queue.
 * onCommand turns each reply tag into a message that advances mState, and onDocumentParsed queues
 * a STEP that makes next send the request for the state now reached. Once the state reaches
 * LOGIN_REQUEST, next queues a terminate message and the loop ends with no error; error replies,
 * unlisted tags and send failures end it early through the same queue.
 */
package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.io.IOException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.parser.CommandErrorParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.document.AuthenticationRequestDocument;
import org.lansavel.broadsoft.request.document.LoginRequest14sp4Document;
import org.lansavel.broadsoft.request.document.LoginRequestDocument;
import org.lansavel.broadsoft.request.document.RegisterAuthenticationDocument;
import org.lansavel.util.MmxLog;

public class LoginTransaction extends Transaction
{
	private static final boolean LOCAL_LOGD = true;
	private static final boolean LOCAL_LOGV = true;

	/**
	 * Queue message kinds for the three expected replies; loop moves mState forward by one step
	 * for each.
	 */
	private enum LoginWhatType implements TransactionWhat
	{
		RESPONSE_AUTHENTICATION, AUTHENTICATION_REQUEST_RESPONSE, LOGIN_RESPONSE
	};

	/**
	 * Records which request has been answered; next picks the request to send from it.
	 */
	private enum State
	{
		STARTED, REGISTER_AUTHENTICATION, AUTHENTICATION_REQUEST, LOGIN_REQUEST, TERMINATED;
	}

	private State mState;
	/**
	 * Set by onNonceReceived; it must be in place before next runs in the AUTHENTICATION_REQUEST
	 * state, where it signs the password.
	 */
	private String mNonce;
	private final String mPassword;

	public LoginTransaction(ITransactionListener listener, String password)
	{
		this(-1, listener, password);
	}

	public LoginTransaction(int id, ITransactionListener listener, String password)
	{
		super(id, listener);
		mPassword = password;
	}

	@Override
	void execute()
	{
		super.execute();
		if (LOCAL_LOGD)
			MmxLog.d("LoginTransaction: execute");

		if (mListener != null)
			mListener.onProcessing(this);

		mState = State.STARTED;
		// Sends the register-authentication request before loop starts taking replies.
		next();
		loop();
	}

	private void next()
	{
		if (LOCAL_LOGD)
			MmxLog.d("LoginTransaction: next: state before: " + mState);
		try
		{
			String req;
			switch (mState)
			{

				case STARTED:
					req = new RegisterAuthenticationDocument("", RegisterAuthentication.UserType.CALL_CLIENT,
							mSession.getUserId()).build();
					mSession.send(req);
				break;

				case REGISTER_AUTHENTICATION:
					String sessionId = mSession.getSesionId();
					req = new AuthenticationRequestDocument(sessionId, mSession.getUserId()).build();
					mSession.send(req);
				break;

				case AUTHENTICATION_REQUEST:
					String signedPassword = BSUtils.calcNonce(mPassword, mNonce);
					sessionId = mSession.getSesionId();
					final String version = mSession.getVersion();
					Float f = Float.parseFloat(version);
					if (LOCAL_LOGD)
						MmxLog.d("LoginTransaction: next: parsed version=" + f);
					// Example: a version of "17.0" parses to 17 and selects
					// LoginRequest14sp4Document, while "14.0" gives 14 and selects
					// LoginRequestDocument.
					if (f.intValue() >= 16)
						req = new LoginRequest14sp4Document(sessionId, mSession.getUserId(),
								signedPassword).build();
					else
						req = new LoginRequestDocument(sessionId, mSession.getUserId(),
								signedPassword).build();
					mSession.send(req);
				break;

				// The login reply has been handled, so nothing is left to send; queuing TERMINATE
				// makes loop end the transaction without an error.
				case LOGIN_REQUEST:
					try
					{
						mTaskQueue.put(TERMINATE_MESSAGE);
					}
					catch (InterruptedException e)
					{
						MmxLog.w(e, "LoginTransaction: next");
						// The interrupt is rethrown unchecked because next declares no checked
						// exceptions.
						throw new RuntimeException(e);
					}
				break;

				default:
					throw new IllegalStateException("not processed state: " + mState);
			}
			if (LOCAL_LOGD)
				MmxLog.d("LoginTransaction: sendRequest: state sfter: " + mState);
		}
		catch (IOException ioe)
		{
			MmxLog.w(ioe, "LoginTransaction: next");

			final BSError error = new BSError("IO", ioe.getMessage());
			try
			{
				// The error is queued rather than ending the transaction here, so loop ends it
				// with this error; this also works when next runs from execute before loop has
				// started, because the message waits in the queue.
				mTaskQueue.put(new TransactionMessage(TransactionWhatType.TERMINATE, error));
			}
			catch (InterruptedException e)
			{
				MmxLog.w(e, "LoginTransaction: next");

				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onDocumentParsed(String tag) throws InterruptedException
	{
		if (LOCAL_LOGD)
			MmxLog.d("LoginTransaction: onDocumentParsed: [" + tag + "]");

		// Each parsed document queues a STEP, which makes loop call next. The state message from
		// onCommand for the same reply has to be taken first; otherwise next sends the request for
		// the previous state again.
		mTaskQueue.put(STEP_MESSAGE);
	}

	@Override
	public void onNonceReceived(String nonce)
	{
		if (LOCAL_LOGD)
			MmxLog.d("LoginTransaction: onNonceReceived: " + nonce);

		mNonce = nonce;
	}

	@Override
	public void onCommand(String tag, Parsable cp) throws InterruptedException
	{
		// elapsedRealtime is a monotonic clock counted from boot, so changes to the wall clock do
		// not affect this timestamp.
		mLastChange = SystemClock.elapsedRealtime();

		if (LOCAL_LOGD)
			MmxLog.d("LoginTransaction: onCommand: [" + tag + "], " + cp + ", " + mLastChange);
		// Any tag not listed below ends the transaction. An Error command ends it with an error;
		// its tag is the echoed command, or null when the echo attribute is absent.
		TransactionMessage message = TERMINATE_MESSAGE;
		if (cp instanceof CommandErrorParser)
			message = new TransactionMessage(TransactionWhatType.TERMINATE, new BSError(BSError.UNKNOWN, "Error reply to " + tag));
		else if ("responseAuthentication".equals(tag))
			message = new TransactionMessage(LoginWhatType.RESPONSE_AUTHENTICATION);
		else if ("AuthenticationRequest".equals(tag))
			message = new TransactionMessage(LoginWhatType.AUTHENTICATION_REQUEST_RESPONSE);
		else if ("LoginRequest".equals(tag) || "LoginRequest14sp4".equals(tag))
			message = new TransactionMessage(LoginWhatType.LOGIN_RESPONSE);
		mTaskQueue.put(message);
	}

	@Override
	protected void declareListeners()
	{
		saveTagForRegistration("Error");
		saveTagForRegistration("responseAuthentication");
		saveTagForRegistration("AuthenticationRequest");
		saveTagForRegistration("LoginRequest");
		saveTagForRegistration("LoginRequest14sp4");
	}

	/**
	 * Moves to stateNew only when the current state is stateCur, so a reply arriving in the wrong
	 * state leaves mState unchanged, while the listener is notified in both cases. Example: a
	 * LoginRequest reply taken while still in REGISTER_AUTHENTICATION leaves the state there.
	 */
	private void switchStatesAndNotify(State stateCur, State stateNew)
	{
		if (LOCAL_LOGV)
			MmxLog.v("LoginTransaction: switchStatesAndNotify: if (" + mState + " == " + stateCur
					+ ") mState = " + stateNew);
		if (mState == stateCur)
			mState = stateNew;
		if (mListener != null)
			mListener.onTransactionStep(this);
	}

	private void loop()
	{
		while (mStep != TransactionStep.TERMINATED)
		{
			try
			{
				// Blocks until a message arrives: TERMINATE ends the loop, reply kinds move the
				// state, and STEP sends the next request.
				mExtra = mTaskQueue.take();
				if (LOCAL_LOGD)
					MmxLog.d("LoginTransaction: loop: " + mExtra);

				TransactionWhat what = mExtra.getWhat();
				if (what == TransactionWhatType.TERMINATE)
				{
					BSError error = mExtra.getError();
					if (error == null)
						terminate();
					else
						terminate(error);
					break;
				}
				else if (what == LoginWhatType.RESPONSE_AUTHENTICATION)
					switchStatesAndNotify(State.STARTED, State.REGISTER_AUTHENTICATION);
				else if (what == LoginWhatType.AUTHENTICATION_REQUEST_RESPONSE)
					switchStatesAndNotify(State.REGISTER_AUTHENTICATION, State.AUTHENTICATION_REQUEST);
				else if (what == LoginWhatType.LOGIN_RESPONSE)
					switchStatesAndNotify(State.AUTHENTICATION_REQUEST, State.LOGIN_REQUEST);
				else if (what == TransactionWhatType.STEP)
				{
					if (mListener != null)
						mListener.onTransactionStep(this);
					next();
				}
			}
			catch (InterruptedException e)
			{
				MmxLog.w(e, "LoginTransaction: loop");
				// An interrupt ends the transaction with no error; the while condition then
				// decides whether the loop continues.
				terminate();
			}
		}
	}

	@Override
	public String toString()
	{
		// the password is masked so it never ends up in logs
		return "LoginTransaction[mState=" + mState + "mNonce=" + mNonce + "mPassword=***"
				+ "]+ " + super.toString();
	}

}
