/*
 * Asks the server to start monitoring a list of users, waits for its answer and exposes the users
 * that could not be monitored. The constructor copies the user ids and sets a 15 second timeout;
 * more ids can be added only while the transaction is still NEW. execute() notifies onProcessing,
 * sends a MonitorUsersDocument and then blocks in loop(). onCommand turns a
 * "monitoringUsersResponse" reply into a MONITORING_USERS_RESPONSE message carrying the parser,
 * and turns any other tag into TERMINATE_MESSAGE. loop() stores the failed users from the response
 * and calls onTransactionStep, ending on a TERMINATE message or an interrupt.
 */
package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.parser.MonitoringUsersResponseParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.command.MonitoringUsersRequest;
import org.lansavel.broadsoft.request.document.MonitorUsersDocument;
import org.lansavel.util.MmxLog;

public class MonitoringUsersTransaction extends Transaction {
   private final static boolean LOCAL_LOGD = true;

   /**
    * Adds a message kind of this transaction's own next to TransactionWhatType; loop() tells them
    * apart by identity comparison.
    */
   private enum MonitoringUsersWhatType implements TransactionWhat {
      MONITORING_USERS_RESPONSE;
   }

   private final List<String> mMonUsers = new ArrayList<String>();

   private final MonitoringUsersRequest.MonType mMonType;

   /**
    * Null until a monitoringUsersResponse has been handled; each later response replaces it.
    */
   private List<MonitoringUsersResponseParser.FailedUser> mFailedUsers;

   public MonitoringUsersTransaction(int id, ITransactionListener listener,
         List<String> monUsers, MonitoringUsersRequest.MonType monType) {
      super(id, listener);
      this.mMonType = monType;
      // The ids are copied, so later changes to the caller's list have no effect; a null list
      // throws a NullPointerException.
      this.mMonUsers.addAll(monUsers);
      // 15000 ms, that is 15 seconds.
      setTimeout(15000L);
   }

   public MonitoringUsersTransaction(ITransactionListener listener,
         List<String> monUsers, MonitoringUsersRequest.MonType monType) {
      this(-1, listener, monUsers, monType);
   }

   public void addMonitoringUser(String userId) {
      MmxLog.d("MonitoringUsersTransaction: addMonitoringUser: [" + userId
            + "]");
      assertNotTerminated();
      // Users can only be added before execute() has moved the transaction on from NEW, because
      // they are sent once in a single document.
      if (mStep != TransactionStep.NEW) {
         throw new IllegalStateException("cannot add: wrong state: ");
      }
      mMonUsers.add(userId);
   }

   @Override
   public void execute() {
      super.execute ();
      MmxLog.d("MonitoringUsersTransaction: execute");
      if (mListener != null) mListener.onProcessing(this);
      try {
         // With no users nothing is sent, but loop() still waits for a message.
         if (!mMonUsers.isEmpty()) {
            final String req = new MonitorUsersDocument(mSession.getVersion()
                  , mSession.getUserUid(), mSession.getUserId()
                  , mMonUsers, mMonType).build();
            mSession.send(req);
         }
      } catch (IOException ioe) {
         MmxLog.w(ioe, "MonitoringUsersTransaction: execute");
         final BSError error = new BSError("IO", ioe.getMessage());
         // The IO error is queued as a TERMINATE message so that loop() ends the transaction on
         // the same path as other terminations.
         try {
            mTaskQueue.put(new TransactionMessage(TransactionWhatType.TERMINATE
                  , error));
         } catch (InterruptedException e) {
            MmxLog.e(e, "MonitoringUsersTransaction: execute");
            // An interrupt while queuing is rethrown unchecked, so loop() is never reached in that
            // case.
            throw new RuntimeException(e);
         }
      } 
      loop();
      
   }

   @Override
   public void onCommand(String tag, Parsable cp)
         throws InterruptedException {
      mLastChange = SystemClock.elapsedRealtime();
      MmxLog.d("MonitoringUsersTransaction: onCommand: [" + tag + "], "
            + cp + ", " + mLastChange);
      // Defaults to terminating, so a reply tagged "Error" ends the transaction.
      TransactionMessage message = TERMINATE_MESSAGE;

      if ("monitoringUsersResponse".equals(tag)) {
         message = new TransactionMessage(MonitoringUsersWhatType.MONITORING_USERS_RESPONSE
               , tag, cp);
      }

      mTaskQueue.put(message);

   }

   @Override
   protected void declareListeners() {
      saveTagForRegistration("Error");
      saveTagForRegistration("monitoringUsersResponse");
   }

   /**
    * @return the mFailedUsers
    */
   public List<MonitoringUsersResponseParser.FailedUser> getFailedUsers() {
      return mFailedUsers;
   }

   private void loop() {
      while (mStep != TransactionStep.TERMINATED) {
         try {
            mExtra = mTaskQueue.take();
            if (LOCAL_LOGD)
               MmxLog.d("MonitoringUsersTransaction: loop: " + mExtra);

            final TransactionWhat what = mExtra.getWhat();
            if (what == TransactionWhatType.TERMINATE) {
               final BSError error = mExtra.getError();
               if (error == null) {
                  terminate();
               } else {
                  terminate(error);
               }
               break;
            } else if (what == MonitoringUsersWhatType.MONITORING_USERS_RESPONSE) {
               // The parser is expected to be a MonitoringUsersResponseParser because only that
               // tag produces this message kind. The transaction is not terminated here and keeps
               // waiting.
               mFailedUsers = ((MonitoringUsersResponseParser) mExtra
                     .getParsable()).getFailedUsers();
               if (mListener != null)
                  mListener.onTransactionStep(this);
            } else if (what == TransactionWhatType.STEP) {
               if (mListener != null)
                  mListener.onTransactionStep(this);
            }
         } catch (InterruptedException e) {
            // An interrupt ends the transaction without an error.
            MmxLog.w(e, "MonitoringUsersTransaction: loop");
            terminate();
         }
      }
   }

   @Override
   public String toString() {
      return "MonitoringUsersTransaction[mMonType=" + mMonType + "mMonUsers="
            + mMonUsers + "mFailedUsers=" + mFailedUsers + "], "
            + super.toString();
   }
}
