/*
 * Shows the mid-call menu auto-popup setting and lets the user change it through a single-choice
 * dialog. The current value is shown as the label at that index in the mcm_status array. Picking
 * an item stores the index, reloads ConfigInterface from storage, and passes the resulting on/off
 * flag to BroadsoftManager. The shown label is then replaced. onCreateDialog builds that dialog
 * only for the state text view's id.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.ixmera.gen_i.R;

/**
 * Advanced settings UIBase
 *
 */
public class AdvancedSettings extends UIBase {

    protected ConfigInterface config;

    /**
     * Labels indexed by the stored auto-popup value, so that value must stay within this array's
     * bounds.
     */
    private String[] mmcStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = ConfigInterface.getInstance();
        setContentView(R.layout.advanced_settings);
        mmcStatus      = getResources().getStringArray(R.array.mcm_status);
        final TextView midCallMenuStatusTextView = (TextView) findViewById(R.id.MidCallMenuStateTextView);
        // A stored value outside the array throws ArrayIndexOutOfBoundsException here.
        midCallMenuStatusTextView.setText(mmcStatus[config.getAutoPopUp()]);
        setDialogOnClick(R.id.MidCallMenu, R.id.MidCallMenuStateTextView, R.string.mid_call_menu);
    }
    
    @Override
    protected void processDialog(final int parentId, final int index_) {
        StorageHandler db = null;
        switch(parentId){
            case R.id.MidCallMenuStateTextView:
                try{
                    db = StorageHandler.getInstance();
                    // The chosen list position is stored as a decimal string; choosing item 1
                    // stores "1".
                    db.updateField(StorageHandler.DATABASE_TABLE, StorageHandler.COLUMN_AUTO_POPUP, String.valueOf(index_), true);
                    // Reloading before getAutoPopUp makes the manager receive the value just
                    // stored, not the old one.
                    config.refreshConfigFromDB();
                    // Only the value 1 turns auto pop-up on; 0 or any other index turns it off.
                    BroadsoftManager.getManager().setMcmAutoPopUp(config.getAutoPopUp() != 1 ? false : true);
                }finally{
                    // db stays null only if getInstance threw, so closeDB is skipped in that case.
                    if(db!=null)db.closeDB();
                }
                break;
            default:
                break;
        }
    }
    
    protected Dialog createMMCDialog(int checkedIndex) {
        // With no title set, no dialog is built, and onCreateDialog returns null.
        if (currentTitle == 0)
            return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(currentTitle);
        return builder.setSingleChoiceItems(mmcStatus, checkedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    processDialog(R.id.MidCallMenuStateTextView, item);
                    dialog.dismiss();

                    // The label is refreshed after the dialog is dismissed, using the same index
                    // that was stored.
                    final TextView tv = (TextView) findViewById(R.id.MidCallMenuStateTextView);
                    tv.setText(mmcStatus[item]);
                    
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .create();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
        case R.id.MidCallMenuStateTextView:
            d = createMMCDialog(config.getAutoPopUp());
            break;
        default:
            break;
        }
        return d;
    }
}
