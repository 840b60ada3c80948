/*
 * Controls entry to MobileOffice based on a saved call-control password. With one stored, it
 * forwards at once with SYNCHRONIZED false. Otherwise it shows a form whose Next button keeps the
 * typed password in AppState, opens ConnectionSplash and starts a Broadsoft login with this
 * activity as observer. update receives the result message and, on the UI thread, either records
 * the sync time, saves the password and forwards with SYNCHRONIZED true, or shows dialog 3001.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.PBXParserErrCode;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public class Login extends Locker implements Observer{

  /**
   * Intent extra key telling MobileOffice whether a server sync has just completed.
   */
  public static String SYNCHRONIZED = "SYNCHRONIZED";

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MmxLog.d("Login: onCreate");

    this.config = ConfigInterface.getInstance();

    String password = config.getCallControlPwd();
    
    // A whitespace-only password counts as missing, so the login form is shown.
    if (password != null && password.trim().length()> 0) {
		Intent intent = new Intent(Login.this,MobileOffice.class);
		intent.putExtra(SYNCHRONIZED, false);
		startActivity(intent);
		finish();
	} else {
		setContentView(R.layout.login);
		EditText usernameEditText = (EditText) findViewById(R.id.EmailEditText);
		usernameEditText.setText(config.getCallControlUser());
	    this.passEditText = (EditText) findViewById(R.id.PasswordEditText);
	    Button nextButton = (Button) findViewById(R.id.NextButton);
	    nextButton.setOnClickListener(new Button.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        AppState state = AppState.getInstance(Login.this);
	        // The typed password is held only in AppState until login succeeds; update then saves
	        // it and clears it.
	        state.setTmpPassword(passEditText.getText().toString());
	        startActivity(new Intent(Login.this, ConnectionSplash.class));
	        
	        // Login uses the user, server and port stored in config with the password just typed;
	        // Integer.parseInt throws NumberFormatException if the stored port is not a decimal
	        // integer, before any login starts.
	        BroadsoftConfiguration broadsoftConfiguration = new BroadsoftConfiguration(
	    			config.getCallControlUser(), AppState.getInstance(Login.this).getTmpPassword(), config.getCallControlServer(), Integer.parseInt(config.getCallControlPort()));
	    			
	        BroadsoftManager.getManager().login(ApplicationContext.get(),broadsoftConfiguration,Login.this);
	      }
	    });
	}
  }

  private ConfigInterface config;
  private EditText passEditText;
  
  /**
   * Writes the password to the configuration table, then reloads ConfigInterface so its in-memory
   * values match the database; the database is closed in finally even when the update throws.
   */
  private void savePassword(String password) {
    StorageHandler db = null;
    try {
      db = StorageHandler.getInstance();
      db.updateField("configuration", "preferencePwd", password, false);

      // update the application configuration
      ConfigInterface config = ConfigInterface.getInstance();
      config.refreshConfigFromDB();
      
    } finally {
      if (db != null) {
        db.closeDB();
      }
    }
  }

  /**
   * 3001: the login_failed dialog that update shows when the server refuses the login.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Any other id falls back to the Activity default handling.
    if (id != 3001)
      return super.onCreateDialog(id);
    return new AlertDialog.Builder(this).setTitle(R.string.login_failed)
        .setMessage(R.string.check_your_account).setPositiveButton(R.string.ok, null).create();
  }

  @Override
  public void update(Observable observable, Object data) {
	  MmxLog.d("Login: update: " + data) ;
	  // The cast expects the observable to deliver a BsMessage; the derived error code is stored
	  // under MODE_PBX and read back inside the runnable.
	  BsMessage message = (BsMessage) data;
	  ParserPBXSettings.getInstance().setErroCode(ParserPBXSettings.MODE_PBX,ParserPBXSettings.getInstance().errCodeFromMessage(message) );
	  
	  // Observers are called on the notifying thread, so the splash notification, dialogs and
	  // activity starts are posted to the UI thread.
	  runOnUiThread(new Runnable() {

		@Override
		public void run() {
			ConnectionSplashManager.getInstance().notifySplash();
			int errCode=ParserPBXSettings.getInstance().getErrCode(ParserPBXSettings.MODE_PBX);
			
			AppState state = AppState.getInstance();
			switch(errCode){
	    	case PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS:
	    	case PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS:
	    		Date curDate = new Date(System.currentTimeMillis()) ;
	            // Produces an abbreviated month name, day, four-digit year, and 12-hour time with
	            // an AM or PM marker.
	            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy, h:mm a");
	            String dateStr = formatter.format(curDate);
	            state.setLastSyncDateTime(dateStr);
	    		
	    		// State is committed before the password is saved and the temporary copy cleared,
	    		// so the sync time persists even if saving throws.
	    		state.commit() ;
	    		
	    		savePassword(state.getTmpPassword());
	    		state.setTmpPassword(null);
	    		Intent intent = new Intent(Login.this,MobileOffice.class);
	    		intent.putExtra(SYNCHRONIZED, true);
	    		startActivity(intent);
	    		finish();
	    		break;
	    		
	    	default:
	    		 try {
		    			// Any code other than the two success codes shows the login_failed dialog;
		    			// an exception from showDialog is printed and the activity stays open.
		    			Login.this.showDialog(3001) ;
		    		 } catch(Exception ex) {
		    			 ex.printStackTrace() ;
		    		 } 
	    	}
		}//end run 
	  });
  }
}
