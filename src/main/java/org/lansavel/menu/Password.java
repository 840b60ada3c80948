/*
 * Lets the user edit a password passed in as the "pwd" extra, and returns the last accepted value
 * under the same key when Back is pressed. Back inside the field validates with
 * Utils.isValidPassword: a valid entry becomes the accepted value, while an invalid one shows an
 * alert and restores the field. The Cancel menu item restores the field without leaving.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.lansavel.util.Utils;
import org.ixmera.gen_i.R;

public class Password extends Activity {

    private EditText password;
    /**
     * The last accepted password. It is never null, since a missing extra becomes an empty string.
     * This value, not the raw field text, is what gets returned.
     */
    private String mOrigPass;
    private class EditPasswordListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back inside the field validates the text first. Accepted text lets the activity
            // still receive the key; rejected text consumes it so the alert stays visible.
            if(keyCode == KeyEvent.KEYCODE_BACK){
                String text = password.getText().toString();
                if (!text.equals(mOrigPass)) {
                    // Example: the accepted value is "abc" and the field holds an invalid entry.
                    // savePasword restores the field to "abc" and mOrigPass stays "abc", so the
                    // comparison on the captured text is true and the key is consumed.
                    savePasword();
                    return !text.equals(mOrigPass);
                }
            }
            return false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_password);
        String origPass = getIntent().getStringExtra("pwd");
        password = (EditText) findViewById(R.id.password);
        mOrigPass = origPass == null ? "" : origPass;
        password.setText(origPass);
        password.setOnKeyListener(new EditPasswordListener());
        // Opens the soft keyboard together with the screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Id of the only menu item this screen adds.
     */
    public static final int CANCEL = Menu.FIRST;

    private void popUpAlertDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, CANCEL, 0, R.string.cancel);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case CANCEL:
                // Discards the current edit without validating or finishing.
                password.setText(mOrigPass);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void savePasword(){
        String testPasword = password.getText().toString();
        // On failure the alert is shown and the field is reset, and mOrigPass keeps its earlier
        // value.
        if(Utils.isValidPassword(testPasword)){
            mOrigPass = testPasword;
        }
        else
        {
            String msg = getString(R.string.INVALID_PASSWORD);
            popUpAlertDialog(msg);
            password.setText(mOrigPass);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            // Text that was typed but not yet validated through Back in the field is not returned;
            // the result carries the last accepted value.
            intent.putExtra("pwd", mOrigPass);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
