/*
 * Turns attendant-console push updates about monitored users into UpdateEvent objects and notifies
 * observers. onCommand maps sessionUpdate to an OffHookUpdate, unRegister to an Unregister, and
 * profileUpdate to an InitialUpdate or a DndUpdate, each only when that event type is monitored.
 * The result is stored in mLastUser and observers receive this listener, which they read through
 * getLastUserUpdates(). Observers are only notified when an event was built.
 */
package org.lansavel.broadsoft.transaction;

import java.util.Map;

import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.parser.ProfileUpdateAttendantConsoleParser;
import org.lansavel.broadsoft.parser.SessionUpdateAttendantConsoleParser;
import org.lansavel.util.MmxLog;

public class MonitoringUsersListener extends SessionListener  {
   private final static boolean LOCAL_LOGD = true;

   /**
    * Null until the first update, and may be set back to null by a profileUpdate that produced no
    * event.
    */
   private UpdateEvent mLastUser;
   
   public MonitoringUsersListener(int id, Map<UpdateEvent.UpdateType, Boolean> events) {
      super(id,events);
   }

   public MonitoringUsersListener(int id) {
      super(id,null);
   }

   @Override
   public void onDocumentParsed(String document) {
      if (LOCAL_LOGD)
         MmxLog.d("MonitoringUsersListener: onDocumentParsed: ["+document+"]");
   }

   @Override
   public void onCommand(String tag, Parsable cp) {
      if (LOCAL_LOGD) 
         MmxLog.d("MonitoringUsersListener: onCommand: ["+tag+"]; "+cp);
      
      UpdateEvent monitoredUser = null;
      
      if (isEventMonitored(UpdateEvent.UpdateType.OFF_HOOK)
            && "sessionUpdate".equals(tag)) {
         final boolean offHook = ((SessionUpdateAttendantConsoleParser) cp)
               .isOffHook();
         final String monitoredUserId = ((SessionUpdateAttendantConsoleParser) cp)
               .getMonitoredUserId();
         monitoredUser = new UpdateEvent.OffHookUpdate(monitoredUserId, offHook); 
         mLastUser = monitoredUser;
      } else if ("profileUpdate".equals(tag)) {
         final boolean initialUpdate = ((ProfileUpdateAttendantConsoleParser) cp).isInitialUpdate();
         final String monitoredUserId = ((ProfileUpdateAttendantConsoleParser) cp).getMonitoredUserId();
         if (isEventMonitored(UpdateEvent.UpdateType.INITIAL_PROFILE) && initialUpdate) {
            monitoredUser = new UpdateEvent.InitialUpdate(monitoredUserId);
         }
         final boolean isDndUpdate = ((ProfileUpdateAttendantConsoleParser) cp).isDndUpdate();
         // When a profile update is both an initial update and a DND update, this assignment
         // replaces the InitialUpdate, so only the DndUpdate is kept.
         if (isEventMonitored(UpdateEvent.UpdateType.DND) && isDndUpdate) {
            final boolean dnd = ((ProfileUpdateAttendantConsoleParser) cp).isDnd();
            monitoredUser = new UpdateEvent.DndUpdate(monitoredUserId, dnd);
         }
         // Assigned even when no event was built, which clears the previous value without
         // notifying anyone.
         mLastUser = monitoredUser;
      } else if (isEventMonitored(UpdateEvent.UpdateType.UNREGISTER) && "unRegister".equals(tag)) {
         monitoredUser = new UpdateEvent.Unregister();
         mLastUser = monitoredUser;
      }

      if (monitoredUser != null) {
         if (LOCAL_LOGD) 
            MmxLog.d("MonitoringUsersListener: onCommand: observers="+ countObservers());
         setChanged();
         notifyObservers(this);
      }
   }

   @Override
   void declareListeners() {
      saveTagForRegistration("Error");
      saveTagForRegistration("sessionUpdate");
      saveTagForRegistration("profileUpdate");
      saveTagForRegistration("unRegister");
   }

   /**
    * @return the MonitoredUser
    */
   public UpdateEvent getLastUserUpdates() {
      return mLastUser;
   }
   
   @Override
   public String toString() {
      return "MonitoringUsersListener [mLastUser=" + mLastUser + "]+"
            + super.toString();
   }

}
