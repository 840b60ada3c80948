/*
 * Applies the outcome of personal-contact edits to the local personal_table through Directory's
 * static helpers. Success or error also records the sync status. Here the base class notifies
 * observers before the status is stored, so an observer reading the status during notification
 * sees the previous value.
 */
package org.lansavel.broadsoft.manager.client;

import android.content.ContentValues;

import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.util.MmxLog;

public class ConcretePbxModifyListener extends AbstractConnectedListener
        implements PbxModifyListener {

    private static final boolean LOCAL_LOGD = true;

    public ConcretePbxModifyListener(Observer observer) {
        super(observer, BsMessage.ServiceType.PBX_MODIFY);
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        throw new AssertionError("attempting to delete observer");
    }

    @Override
    public void onSuccess() {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxModifyListener"
                + ": onSuccess");
        // The notification goes out before the store calls, unlike ConcretePbxGetListener, which
        // stores first.
        super.onSuccess();
        BroadsoftManager.store(BroadsoftManager.LAST_SUCCESSFUL_SYNC_DATE,
                System.currentTimeMillis());
        BroadsoftManager.store(BroadsoftManager.LAST_SYNC_STATUS, BroadsoftManager.SUCCESS);
    }

    @Override
    public void onError(BSError error) {
        if (LOCAL_LOGD) MmxLog
                .d("ConcretePbxModifyListener" + ": onError: " + error);
        super.onError(error);
        BroadsoftManager.store(BroadsoftManager.LAST_SYNC_STATUS, BroadsoftManager.FAIL);
    }

    @Override
    public void onContactAdded(Person person) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxModifyListener"
                + ": onContactAdded: " + person);
        Directory.insert(BsContext.getContext(), "personal_table", person);
    }

    @Override
    public void onContactModified(String name, String newName, String number) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxModifyListener" +
                ": onContactModified: name [" + name
                + "], newName [" + newName + "], phoneNumber [" + number + "]");
        // The row is found by its old name, and both name and number are overwritten even when
        // newName equals name.
        final ContentValues values = new ContentValues(2);
        values.put("name", newName);
        values.put("number", number);
        Directory.updateByName(BsContext.getContext(), "personal_table", name,
                values);
    }

    @Override
    public void onContactDeleted(String name) {
        if (LOCAL_LOGD) MmxLog.d("ConcretePbxModifyListener"
                + ": onContactDeleted: " + name);
        // Rows are matched by contact name, not by any user id.
        Directory.delete(BsContext.getContext(), "personal_table", name);
    }

}
