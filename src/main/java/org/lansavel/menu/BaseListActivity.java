/*
 * Base list screen that sends PBX setting changes and reacts to the server's answer. sync opens
 * ConnectionSplash, turns a bit mask into modify requests, and hands them to
 * BroadsoftManager.modifyPbx. update takes a BsMessage, records its error code for MODE_PBX, and
 * notifies the splash. It then closes with RESULT_OK on a server update success, ignores three
 * in-progress codes, and shows a failure dialog for any other code. The options menu adds a Cancel
 * item that finishes the screen.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.BackgroundToast;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public class BaseListActivity extends ListActivity implements Observer{
    
    /**
     * Menu.FIRST is used as the item id of the Cancel entry.
     */
    public static final int CANCEL = Menu.FIRST;
    /**
     * Dialog id handled here; onCreateDialog passes every other id to the superclass.
     */
    protected static final int SYNC_FAILED             = 0x802;
    
    public void update(Observable observable, final Object data) {
        MmxLog.d("BaseListActivity: update: " + data);
        // Any data that is not a BsMessage throws ClassCastException here.
        BsMessage msg = (BsMessage)data;
        // Stored in the shared parser first, so that the posted runnable reads it back on the UI
        // thread.
        ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX, ParserPBXSettings.getInstance().errCodeFromMessage(msg));
        ConnectionSplashManager.getInstance().notifySplash();
        // The toast, dialog and finish run on the UI thread, whatever thread the observable
        // notifies on.
        runOnUiThread(new Runnable() {
            public void run() {
                int errCode = ParserPBXSettings.getInstance().getErrCode(ParserPBXSettings.MODE_PBX);
                switch (errCode) {
                case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
                    BackgroundToast.showText(ApplicationContext.get(),
                            getString(R.string.sync_successful),
                            Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);
                    finish();
                    break;
                // Interim statuses show nothing and keep the screen open.
                case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
                case PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK:
                case PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK:
                    break;
                default:
                    // Any other code, including unknown ones, shows the sync failure dialog.
                    showDialog(SYNC_FAILED);
                    break;
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != SYNC_FAILED)
            return super.onCreateDialog(id);
        return new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.sync_failed)
                .setPositiveButton(R.string.ok, null).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the superclass result and adds the Cancel item to the menu.
        boolean result = super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel); 
        
        return result;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        boolean result = true;
        switch (item.getItemId()) { 
        case CANCEL:
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;       
    }
    
    protected void sync(int mask) {
        // The splash starts before the requests are built.
        Intent intent = new Intent(this, ConnectionSplash.class);
        startActivity(intent);
        List<ModifyRequest> op = ParserPBXSettings.getInstance().fromMask(mask);
        ConfigInterface conf = ConfigInterface.getInstance();
        BroadsoftConfiguration broadsoftConfiguration =
            new BroadsoftConfiguration(conf.getCallControlUser(),
                                        conf.getCallControlPwd(),
                                        conf.getCallControlServer(),
                                        Integer.parseInt(conf.getCallControlPort()));
        BroadsoftManager manager = BroadsoftManager.getManager();
        manager.modifyPbx(this, broadsoftConfiguration, op, this);
    }
}
