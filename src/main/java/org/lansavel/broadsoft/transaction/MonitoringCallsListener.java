/*
 * Turns call-client push updates into UpdateEvent objects and notifies observers. onCommand checks
 * each tag together with whether its event type is monitored: sessionUpdate becomes a
 * ConferenceUpdate, profileUpdate becomes an InitialUpdate, callUpdate becomes a CallUpdate, and
 * unRegister becomes an Unregister whatever is monitored. The new event replaces mLastEvent, and
 * observers receive this listener, so they read the event through getLastEvent().
 */
package org.lansavel.broadsoft.transaction;

import java.util.List;
import java.util.Map;

import org.lansavel.broadsoft.parser.CallUpdateParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.parser.SessionUpdateCallClientParser;
import org.lansavel.util.MmxLog;

public class MonitoringCallsListener extends SessionListener {
   private final static boolean LOCAL_LOGD = true;

   /**
    * Null until the first accepted update; each accepted update replaces it.
    */
   private UpdateEvent mLastEvent;

   public MonitoringCallsListener(int id,
         Map<UpdateEvent.UpdateType, Boolean> events) {
      super(id, events);
   }

   public MonitoringCallsListener(int id) {
      super(id, null);
   }

   /**
    * nothing to do
    */
   @Override
   public void onDocumentParsed(String document) {
   }
   
   @Override
   public void onCommand(String tag, Parsable cp) {
      if (LOCAL_LOGD)
         MmxLog.d("MonitoringCallsListener: onCommand: [" + tag + "], " + cp);

      boolean updated = false;

      // "Error" is registered but has no branch here, so error replies produce no event and no
      // notification.
      if (isEventMonitored(UpdateEvent.UpdateType.CONFERENCE)
            && "sessionUpdate".equals(tag)) {
         final String conferenceState = ((SessionUpdateCallClientParser) cp)
               .getConferenceState();
         final List<String> callInIds = ((SessionUpdateCallClientParser) cp)
               .getCallInIds();
         // A conference update is published only when both the state and the call ids are present;
         // otherwise nothing is sent and the previous event stays.
         if ((conferenceState != null) && (callInIds != null)) {
            mLastEvent = new UpdateEvent.ConferenceUpdate(conferenceState, callInIds);
            updated = true;
         }
      } else if (isEventMonitored(UpdateEvent.UpdateType.INITIAL_PROFILE)
            && "profileUpdate".equals(tag)) { 
         mLastEvent= new UpdateEvent.InitialUpdate();
         updated = true;
      } else if (isEventMonitored(UpdateEvent.UpdateType.CALL)
            && "callUpdate".equals(tag)) {
         // The parser is cast according to the tag, so a callUpdate must come with a
         // CallUpdateParser.
         final CallUpdateParser callUpdateCallClientParser = (CallUpdateParser) cp;
         final UpdateEvent.CallUpdate.CallState state = callUpdateCallClientParser.getState();
         final String callId = callUpdateCallClientParser.getCallId();
         final UpdateEvent.CallUpdate.Personality personality = callUpdateCallClientParser
               .getPersonality();
         final String remoteNumber = callUpdateCallClientParser.getRemoteNumber();
         final UpdateEvent.CallUpdate.CallType callType = callUpdateCallClientParser.getCallType();
         mLastEvent= new UpdateEvent.CallUpdate(state, callId, personality, remoteNumber, callType);
         updated = true;
      }  else if ("unRegister".equals(tag)) {
         mLastEvent = new UpdateEvent.Unregister();
         updated = true;
      }
      // Observers are only notified when one of the branches built a new event.
      if (updated) {
         if (LOCAL_LOGD)
            MmxLog.d("MonitoringCallsListener: onCommand: observers=" + countObservers());
         setChanged();
         notifyObservers(this);
      }
   }

   @Override
   void declareListeners() {
      saveTagForRegistration("Error");
      saveTagForRegistration("sessionUpdate");
      saveTagForRegistration("profileUpdate");
      saveTagForRegistration("callUpdate");
      saveTagForRegistration("unRegister");
   }

   public UpdateEvent getLastEvent() {
      return mLastEvent;
   }

   @Override
   public String toString() {
      return "MonitoringCallsListener [mLastEvent=" + mLastEvent + "]+ "
            + super.toString();
   }
}
