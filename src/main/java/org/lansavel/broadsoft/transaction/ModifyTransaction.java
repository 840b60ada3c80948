/*
 * Sends a batch of user-setting changes to the server in one document and relays each server reply
 * to the listener until the transaction ends. Clients queue ready-made OCICommand objects or
 * ModifyRequest beans. execute() turns the beans into commands with translateCommands, wraps every
 * command in a ModifyRequestDocument keyed by the session id, sends it and then blocks in loop().
 * onCommand stamps mLastChange and posts a STEP message to mTaskQueue. loop() takes each message,
 * stores its tag in mLastEcho and calls onTransactionStep. A TERMINATE message or an interrupt
 * ends the loop.
 */
package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;
import org.lansavel.broadsoft.bean.PersonalPhoneListEdit;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.command.OCICommand;
import org.lansavel.broadsoft.request.command.UserCallForwardingAlwaysModifyRequest;
import org.lansavel.broadsoft.request.command.UserCallForwardingBusyModifyRequest;
import org.lansavel.broadsoft.request.command.UserCallForwardingNoAnswerModifyRequest;
import org.lansavel.broadsoft.request.command.UserCallingLineIDDeliveryBlockingModifyRequest;
import org.lansavel.broadsoft.request.command.UserDoNotDisturbModifyRequest;
import org.lansavel.broadsoft.request.command.UserPersonalPhoneListAddListRequest;
import org.lansavel.broadsoft.request.command.UserPersonalPhoneListDeleteListRequest;
import org.lansavel.broadsoft.request.command.UserPersonalPhoneListModifyRequest;
import org.lansavel.broadsoft.request.command.UserRemoteOfficeModifyRequest;
import org.lansavel.broadsoft.request.command.UserSimultaneousRingPersonalModifyRequest;
import org.lansavel.broadsoft.request.command.UserThirdPartyVoiceMailSupportModifyRequest;
import org.lansavel.broadsoft.request.document.ModifyRequestDocument;
import org.lansavel.util.MmxLog;

/**
 * Transaction class used to handle modification of various broadsoft parameters
 * The transaction is executed by calling the execute() method. Each time a response is received for a sub-command
 * of this transaction, the transaction onCommand() method is called, and the transaction posts a message to its
 * internal queue to signal that a new response was received.
 * <br>
 * When listening for transaction updates, clients should call the {@link #getLastEcho()} method to
 * fetch the last server response.
 * 
 * @see Transaction
 * 
 */
public class ModifyTransaction extends Transaction {
   private final static boolean LOCAL_LOGD = true;
   // List of OCI commands that will be sent to the server
   private final List<OCICommand> mCommands = new ArrayList<OCICommand>();
   // helper list of beans user by client
   private List<ModifyRequest> mRequests = new ArrayList<ModifyRequest>();
   // server echo, to be used by the client
   private String mLastEcho;

   /**
    * Uses -1 as the id when the caller has none.
    */
   public ModifyTransaction(ITransactionListener listener) {
      this(-1, listener);
   }

   public ModifyTransaction(int id, ITransactionListener listener) {
      super(id, listener);
   }

   @Override
   protected void declareListeners() {
      // "Error" is registered too, but onCommand treats it like every other tag, so an error reply
      // arrives as a STEP with mLastEcho set to "Error".
      saveTagForRegistration("Error");
      saveTagForRegistration("UserCallForwardingAlwaysModifyRequest");
      saveTagForRegistration("UserCallForwardingBusyModifyRequest");
      saveTagForRegistration("UserCallForwardingNoAnswerModifyRequest");
      saveTagForRegistration("UserCallingLineIDDeliveryBlockingModifyRequest");
      saveTagForRegistration("UserDoNotDisturbModifyRequest");
      saveTagForRegistration("UserPersonalPhoneListAddListRequest");
      saveTagForRegistration("UserPersonalPhoneListDeleteListRequest");
      saveTagForRegistration("UserPersonalPhoneListModifyRequest");
      saveTagForRegistration("UserPhoneDirectoryModifyListRequest");
      saveTagForRegistration("UserRemoteOfficeModifyRequest");
      saveTagForRegistration("UserSimultaneousRingPersonalModifyRequest");
      saveTagForRegistration("UserThirdPartyVoiceMailSupportModifyRequest");
   }

   @Override
   void execute() {
      super.execute ();
      try {
         // Translation has to run before setCommands so that commands built from beans go into the
         // document; they are appended after any commands added directly.
         translateCommands();
         final ModifyRequestDocument modifyDocument = new ModifyRequestDocument(
               mSession.getSesionId());
         modifyDocument.setCommands(mCommands);
         final String req = modifyDocument.build();
         mSession.send(req);
      } catch (IOException ioe) {
         MmxLog.w(ioe, "ModifyTransaction: execute");
         terminate(new BSError("IO", ioe.getMessage()));
      }
      // Blocks the calling thread until the transaction terminates.
      loop();
   }

   /**
    * A command added here goes into the document unchanged.
    */
   public void addCommand(OCICommand command) {
      mCommands.add(command);
   }

   /**
    * A bean added here is only turned into a command when execute() runs, so the session's user id
    * is read at that point.
    */
   public void addCommand(ModifyRequest request) {
      mRequests.add(request);
   }

   private void translateCommands() {
      // Guards against a null list stored by setCommands.
      if (mRequests == null) {
         return;
      }
      for (ModifyRequest request : mRequests) {
         translateCommand(request);
      }
   }

   /**
    * Picks the command class from the bean's request type and casts the bean to the matching bean
    * class; a bean whose class does not match its type fails with a ClassCastException. Each
    * command is built with the session's user id, for example DO_NOT_DISTURB becomes a
    * UserDoNotDisturbModifyRequest for that user.
    */
   private void translateCommand(ModifyRequest bean) {
      OCICommand command = null;
      final ModifyRequest.ModifyRequestType requestType = bean.getRequestType();

      MmxLog.d("ModifyTransaction: translateCommand: ["
            + bean.getRequestType() + "], " + bean);
      switch (requestType) {

         case CALL_FORWARDING_ALWAYS:
            command = new UserCallForwardingAlwaysModifyRequest(mSession.getUserId(),
                  (CallForwardingAlways) bean);
            break;

         case CALL_FORWARDING_BUSY:
            command = new UserCallForwardingBusyModifyRequest(mSession.getUserId(),
                  (CallForwardingBusy) bean);
            break;

         case CALL_FORWARDING_NO_ANSWER:
            command = new UserCallForwardingNoAnswerModifyRequest(mSession.getUserId(),
                  (CallForwardingNoAnswer) bean);
            break;

         case DO_NOT_DISTURB:
            command = new UserDoNotDisturbModifyRequest(mSession.getUserId(),
                  (DoNotDisturb) bean);
            break;

         case CALLING_LINE_ID_DELIVERY_BLOCKING:
            command = new UserCallingLineIDDeliveryBlockingModifyRequest(mSession.getUserId(),
                  (CallingLineIDDeliveryBlocking) bean);
            break;

         case SIMULTANEOUS_RING_PERSONAL:
            command = new UserSimultaneousRingPersonalModifyRequest(mSession.getUserId(),
                  (SimultaneousRingPersonal) bean);
            break;

         case THIRD_PARTY_VOICE_MAIL_SUPPORT:
            command = new UserThirdPartyVoiceMailSupportModifyRequest(mSession.getUserId(),
                  (ThirdPartyVoiceMailSupport) bean);
            break;

         case REMOTE_OFFICE:
            command = new UserRemoteOfficeModifyRequest(mSession.getUserId(),
                  (RemoteOffice) bean);
            break;

         case PERSONAL_PHONE_LIST_DELETE_LIST:
            command = new UserPersonalPhoneListDeleteListRequest(mSession.getUserId(),
                  (PersonalPhoneListDelete) bean);
            break;

         case PERSONAL_PHONE_LIST_ADD_LIST:
            command = new UserPersonalPhoneListAddListRequest(mSession.getUserId(),
                  (PersonalPhoneListAdd) bean);
            break;

         case PERSONAL_PHONE_LIST_EDIT_LIST:
            command = new UserPersonalPhoneListModifyRequest(mSession.getUserId(),
                  (PersonalPhoneListEdit) bean);
            break;

         // The request is dropped after the log line and the listener is not told about it.
         default:
            MmxLog.e("ModifyTransaction: translateCommand: unsupported command");
            break;
      }

      if (command != null) {
         addCommand(command);
      }
   }

   /** adds a list of commands only if none were added previously */
   public void addCommands(List<ModifyRequest> requests) {
      // A null argument is ignored, and so is any call made while requests are already queued.
      // Otherwise the requests are copied into a new list, so later changes to the caller's list
      // have no effect.
      if (requests != null && (mRequests == null || mRequests.isEmpty())){
         mRequests = new ArrayList<ModifyRequest>();
         mRequests.addAll(requests);
      }
   }
   
   public void setCommands(List<ModifyRequest> requests) {
      // Stores the caller's list itself, so changes to it before execute() are seen. Null is
      // accepted and results in no translated commands.
      mRequests = requests;
   }

   @Override
   public void onCommand(String tag, Parsable cp)
         throws InterruptedException {
      // elapsedRealtime counts from boot and is not affected by wall-clock changes.
      mLastChange = SystemClock.elapsedRealtime();
      MmxLog.d("ModifyTransaction: onCommand: [" + tag + "], " + mLastChange);
      // Every tag becomes a STEP message carrying the tag; an interrupt while queuing propagates
      // to the caller.
      mTaskQueue.put(new TransactionMessage(TransactionWhatType.STEP,tag));
   }

   private void loop() {
      while (mStep != TransactionStep.TERMINATED) {
         try {
            mExtra = mTaskQueue.take();
            MmxLog.d("GetTransaction: loop: " + mExtra);

            final TransactionWhat what = mExtra.getWhat();
            // A TERMINATE message ends the transaction, with its error if it carries one.
            if (what == TransactionWhatType.TERMINATE) {
               final BSError error = mExtra.getError();
               if (error == null) {
                  terminate();
               } else {
                  terminate(error);
               }
               break;
            } else if (what == TransactionWhatType.STEP) {
               // Later replies overwrite this value, so the listener should read getLastEcho()
               // inside onTransactionStep.
               mLastEcho = mExtra.getTag();
               if (mListener != null)
                  mListener.onTransactionStep(this);
            }
         } catch (InterruptedException e) {
            // An interrupt ends the transaction without an error.
            MmxLog.w(e, "ModifyTransaction: loop");
            terminate();
         }
      }
   }

   @Override
   public String toString() {
      return "ModifyTransaction [mCommands=" + mCommands.size() + "mRequests=" + (mRequests == null ? 0 : mRequests.size()) + 
            "mLastEcho="+ mLastEcho + "]+ "+super.toString();
   }

   public String getLastEcho() {
      return mLastEcho;
   }

}
