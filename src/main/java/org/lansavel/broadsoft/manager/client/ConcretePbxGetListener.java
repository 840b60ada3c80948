/*
 * Receives the results of a PBX fetch. Each service setting is stored in PbxSettings. The personal
 * phone list table is rebuilt from scratch. The enterprise directory table is reconciled row by
 * row against the fetched list, updating, deleting and inserting only what differs. Success and
 * error also record the sync status and time through BroadsoftManager before the base class
 * notifies observers. Observer removal is refused, so the observer given at construction stays
 * attached for the listener's life.
 */
package org.lansavel.broadsoft.manager.client;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.parser.UserPersonalPhoneListListParser;
import org.lansavel.broadsoft.parser.UserPhoneDirectoryListParser;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.util.MmxLog;

public class ConcretePbxGetListener extends AbstractConnectedListener
        implements PbxGetListener {
    private static final boolean LOCAL_LOGD = true;

    public ConcretePbxGetListener(Observer observer) {
        super(observer, BsMessage.ServiceType.PBX_GET);
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        // Throws instead of detaching, so any attempt to remove the construction-time observer
        // fails loudly.
        throw new AssertionError("attempting to delete observer");
    }

    @Override
    public synchronized void deleteObservers() {
        throw new AssertionError("attempting to delete observers");
    }

    @Override
    public void onSuccess() {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener"
                + ": onSuccess");
        // The store calls run before super.onSuccess, so observers invoked from notifyObservers
        // run after the date and status are stored.
        BroadsoftManager.store(BroadsoftManager.LAST_SUCCESSFUL_SYNC_DATE,
                System.currentTimeMillis());
        BroadsoftManager.store(BroadsoftManager.LAST_SYNC_STATUS, BroadsoftManager.SUCCESS);
        super.onSuccess();
    }

    @Override
    public void onError(BSError error) {
        if (LOCAL_LOGD) MmxLog
                .d("ConcretePbxGetListener" + ": onError: " +
                        error);
        // On failure only the status changes; the last successful sync date keeps its earlier
        // value.
        BroadsoftManager.store(BroadsoftManager.LAST_SYNC_STATUS, BroadsoftManager.FAIL);
        super.onError(error);
    }

    @Override
    public void onRemoteOffice(RemoteOffice remoteOffice) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxListener"
                + ": onRemoteOffice: [" + remoteOffice.isActive()
                + "; " + remoteOffice.remoteOfficePhoneNumber() + "]");
        // Each setting callback in this class passes its bean to PbxSettings as received and sends
        // nothing to observers.
        PbxSettings.setRemoteOffice(remoteOffice);
    }

    @Override
    public void onCallForwardingAlways(CallForwardingAlways cfa) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onCallForwardingAlways: " + cfa);
        PbxSettings.setCallForwardingAlways(cfa);
    }

    @Override
    public void onCallForwardingBusy(CallForwardingBusy cfb) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onCallForwardingBusy: " + cfb);
        PbxSettings.setCallForwardingBusy(cfb);
    }

    @Override
    public void onCallForwardingNoAnswer(CallForwardingNoAnswer cfna) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onCallForwardingNoAnswer: " + cfna);
        PbxSettings.setCallForwardingNoAnswer(cfna);
    }

    @Override
    public void onCallingLineIDDeliveryBlocking(
            CallingLineIDDeliveryBlocking cliddb) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onCallingLineIDDeliveryBlocking: " + cliddb);
        PbxSettings.setCallingLineIDDeliveryBlocking(cliddb);
    }

    @Override
    public void onDoNotDisturb(DoNotDisturb dnd) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onDoNotDisturb: " + dnd);
        PbxSettings.setDoNotDisturb(dnd);
    }

    @Override
    public void onSimultaneousRingPersonal(SimultaneousRingPersonal srp) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onSimultaneousRingPersonal: " + srp);
        PbxSettings.setSimultaneousRingPersonal(srp);
    }

    @Override
    public void onThirdPartyVoiceMailSupport(ThirdPartyVoiceMailSupport tpvm) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onThirdPartyVoiceMailSupport: " + tpvm);
        PbxSettings.setThirdPartyVoiceMailSupport(tpvm);
    }

    @Override
    public void onPersonalPhoneListList(
            List<UserPersonalPhoneListListParser.Entry> personalPhoneDirectoryList) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onPersonalPhoneListList: " + personalPhoneDirectoryList.size()
                + " elements");
        // This is a full replace: every row is deleted before inserting, so entries removed on the
        // server also disappear locally.
        final Directory dir = new Directory(BsContext.getContext(), "personal_table");
        try {
            dir.open();
            // TODO: use more smart algorithm here
            // NOTE: always delete all PB and insert new one
            dir.deleteAll();
            // Returning inside try still runs finally, so the directory is closed and an empty
            // list leaves the table empty.
            if (personalPhoneDirectoryList.isEmpty()) return;
            // A single Person is reused; name and number are overwritten on each pass before the
            // insert.
            Person person = new Person();
            for (UserPersonalPhoneListListParser.Entry entry : personalPhoneDirectoryList) {
                person.setName(entry.getEntryName());
                person.setNumber(entry.getPhoneNumber());
                dir.insert(person);
            }
        } finally {
            dir.close();
        }
    }

    @Override
    public void onPhoneDirectoryList(
            List<UserPhoneDirectoryListParser.Element> phoneDirectoryList) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                ": onPhoneDirectoryList: " + phoneDirectoryList.size()
                + " elements");
        // The directory sync date is stored before any database work, so it is set even if the
        // reconcile below throws.
        BroadsoftManager.store(BroadsoftManager.LAST_DIRECTORIES_SYNC_DATE,
                System.currentTimeMillis());
        final Directory dir = new Directory(BsContext.getContext(), "enterprise_table");
        try {
            dir.open();
            final Cursor c = dir.selectAll();
            // Fetched entries are keyed by user id, so a duplicate id keeps the last entry.
            // Whatever remains in the map after the cursor pass is inserted as new.
            final Map<String, UserPhoneDirectoryListParser.Element> map =
                    new HashMap<String, UserPhoneDirectoryListParser.Element>();
            try {
                for (UserPhoneDirectoryListParser.Element e :
                        phoneDirectoryList) {
                    map.put(e.getUserId(), e);
                }
                // Example: the table holds u1 and u2, and the fetch returns u1 with a new title
                // plus u3. Row u1 gets an update containing only title. Row u2 is deleted. u3 is
                // still in the map afterwards and is inserted.
                c.moveToFirst();
                ContentValues values = new ContentValues();
                while (!c.isAfterLast()) {
                    // The cursor columns are read by position: 1 last name, 2 first name, 3 name,
                    // 4 number, 5 extension, 6 mobile, 7 email, 8 department, 9 user id and 10
                    // title. selectAll must return the columns in this order.
                    final String userId = c.getString(9);
                    UserPhoneDirectoryListParser.Element element = map.get(userId);
                    if (element != null) {
                        if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                                ": onPhoneDirectoryList: [" + userId
                                + "] has been found in the DB");
                        // blindly check whether user's info has changed
                        values.clear();
                        boolean changed = false;
                        // Each comparison calls equals on the fetched value, so every element
                        // getter must return non-null here.
                        if (!element.getDepartment().equals(c.getString(8))) {
                            changed = true;
                            values.put("department", element.getDepartment());
                        }
                        if (!element.getEmailAddress().equals(c.getString(7))) {
                            changed = true;
                            values.put("emailAddress", element.getEmailAddress());
                        }
                        if (!element.getExtension().equals(c.getString(5))) {
                            changed = true;
                            values.put("extension", element.getExtension());
                        }
                        if (!element.getFirstName().equals(c.getString(2))) {
                            changed = true;
                            values.put("first_name", element.getFirstName());
                        }
                        if (!element.getLastName().equals(c.getString(1))) {
                            changed = true;
                            values.put("last_name", element.getLastName());
                        }
                        if (!element.getMobile().equals(c.getString(6))) {
                            changed = true;
                            values.put("mobile", element.getMobile());
                        }
                        if (!element.getName().equals(c.getString(3))) {
                            changed = true;
                            values.put("name", element.getName());
                        }
                        if (!element.getNumber().equals(c.getString(4))) {
                            changed = true;
                            values.put("number", element.getNumber());
                        }
                        if (!element.getTitle().equals(c.getString(10))) {
                            changed = true;
                            values.put("title", element.getTitle());
                        }
                        if (changed) {
                            if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                                    ": onPhoneDirectoryList: user [" + userId
                                    + "] has changed: " + element);
                            dir.update(userId, values);
                        }
                        // Removing the matched id leaves only users not yet in the table in the
                        // map.
                        map.remove(userId);
                    } else {
                        // A row whose user id is absent from the fetched list is deleted.
                        dir.delete(userId);
                    }
                    c.moveToNext();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // With no new users, returning still runs finally and closes the directory.
            if (map.isEmpty()) return;
            if (LOCAL_LOGD) MmxLog.d("ConcretePbxGetListener" +
                    ": onPhoneDirectoryList: inserting rest " + map.size() + " elements");
            // add rest elements
            Person person = new Person();
            for (UserPhoneDirectoryListParser.Element element : map.values()) {
                final String userId = element.getUserId();
                // Entries with a null or empty user id are not inserted.
                if (userId == null || userId.equals("")) continue;
                // The reused Person gets every field set again on each pass, so no value carries
                // over from the previous user.
                person.setDate(System.currentTimeMillis());
                person.setFirstName(element.getFirstName());
                person.setLastName(element.getLastName());
                person.setName(element.getName());
                person.setNumber(element.getNumber());
                person.setExtension(element.getExtension());
                person.setMobile(element.getMobile());
                person.setEmailAddress(element.getEmailAddress());
                person.setDepartment(element.getDepartment());
                person.setUserId(userId);
                person.setTitle(element.getTitle());
                dir.insert(person);
            }
        } finally {
            dir.close();
        }
    }

}
