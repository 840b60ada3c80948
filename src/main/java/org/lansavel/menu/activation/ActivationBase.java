/*
 * Drives a device-activation screen: a subclass gathers and checks form fields, a background
 * thread fetches a configuration from a server chosen by software version, and the result becomes
 * either a stored configuration and a jump to Login, or an error dialog. The submit button starts
 * the flow. getHttpContent first tries the subclass's URL-connection request, and uses its
 * HttpClient request when that yields nothing. Dialogs are created lazily by id through
 * onCreateDialog. A shared flag and a delayed runnable stop the progress dialog from staying up
 * forever or being dismissed twice. The server maps are built in onCreate, so server lookup needs
 * an instance to have been created first.
 */
package org.lansavel.menu.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.lansavel.customer.CustomerFirstTimeInitializer;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.Login;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.StringUtils;
import org.ixmera.gen_i.R;

public abstract class ActivationBase extends Activity {
	protected static final boolean LOG = false;
	public static final String STARTED_FROM_ACTIVATION = "org.lansavel.STARTED_FROM_ACTIVATION";
	
	public static final String COLUMN_SW_VERSION = "COLUMN_EXTRA1";
	//a server stored under this setting takes the place of the one the table picks (e.g. a server on this machine)
	public static final String SETTINGS = "activation";
	public static final String SETTING_SERVER = "activationServer";
	
	/**
	 * Dialog ids here are negative, which keeps them apart from a subclass's positive ids, such as
	 * its own error ids or string resource ids used as dialog ids.
	 */
	protected static final int PROGRESS_DIALOG_ID = -2;
	protected static final int XML_VALIDATION_ERROR = -1;
	protected static final int GENERAL_ERROR = -4;
	protected static final int CONNECTION_TIMEOUT = -5;
	//the server responds with "102" for an invalid activation code
	protected static final int INVALID_ACTIVATION_CODE = -6;
	
	/**
	 * One minute; after this delay the progress dialog is closed whether or not the request thread
	 * has returned.
	 */
	protected static final int HTTP_TIMEOUT = 1*60*1000;//ms
	
	/**
	 * Set when the progress dialog is shown and cleared when it is dismissed; dismissDialog throws
	 * if no dialog with that id was ever shown, so both dismiss paths check this flag first.
	 */
	protected boolean progressDialogShown;
	/**
	 * Dialog id set by vaildateForm when validation fails and shown by the submit handler;
	 * subclasses may store a string resource id here.
	 */
	protected int formValidationError;
	
	protected Handler mUiHandler;
	/**
	 * Posted with a delay by showProgressDialog and removed by dismissProgressDialog, so whichever
	 * runs first closes the dialog.
	 */
	protected Runnable mProgressDialogFinishRunnable = new Runnable() {
		public void run() {
			if (progressDialogShown) {
				dismissDialog(PROGRESS_DIALOG_ID);
				progressDialogShown = false;
			}
		}
	};
	
	
	//sw versions
	private static final int PRODUCTION = 1;
	private static final int MIRROR = 2;
	private static final int TESTING = 3;
	private static final int GENI_MODEL = 5;
	private static final int GENI_PROD = 6;
	private static final int TESTING_GT = 7;
	private static final int PROD_GT = 8;
	//server names
	private static final String PRODUCTION_SERVER = "production.vendor.example";
	private static final String TESTING_SERVER = "testing.vendor.example";
	private static final String MIRROR_SERVER = "mirror1.vendor.example";
	private static final String GENI_MODEL_SERVER = "https://staging.carrier.example";
	private static final String GENI_PROD_SERVER = "https://carrier.example";
	private static final String PROD_GT_SERVER = "https://api.telco.example/gts/gtapi";
	private static final String TESTING_GT_SERVER = "http://203.0.113.10:8080/gts/gtapi";
	
	//hashtables for server <-> sw version mapping
	private static Hashtable<String,Integer> serverToInt;
	/**
	 * Static, yet filled in onCreate; getServerBySwVersion reads intToServer and so finds a null
	 * map if it is called before any instance's onCreate has run.
	 */
	private static Hashtable<Integer,String> intToServer;
	
	//common variables
	protected ConfigInterface config;
	
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		mUiHandler = new Handler();
		config = ConfigInterface.getInstance();
		
		//software versions <-> servers maps
		serverToInt = new Hashtable<String,Integer>();
		serverToInt.put(PRODUCTION_SERVER, PRODUCTION);
		serverToInt.put(MIRROR_SERVER, MIRROR);
		serverToInt.put(TESTING_SERVER, TESTING);
		serverToInt.put(GENI_MODEL_SERVER, GENI_MODEL);
		serverToInt.put(GENI_PROD_SERVER, GENI_PROD);
		serverToInt.put(TESTING_GT_SERVER, TESTING_GT);
		serverToInt.put(PROD_GT_SERVER, PROD_GT);
		
		intToServer = new Hashtable<Integer,String>();		
		intToServer.put(PRODUCTION, PRODUCTION_SERVER);
		intToServer.put(MIRROR, MIRROR_SERVER);
		intToServer.put(TESTING, TESTING_SERVER);		
		intToServer.put(GENI_MODEL, GENI_MODEL_SERVER);
		intToServer.put(GENI_PROD, GENI_PROD_SERVER);
		intToServer.put(TESTING_GT, TESTING_GT_SERVER);
		intToServer.put(PROD_GT, PROD_GT_SERVER);
    }
    
    /**
     * Example: customer number "-7" gives 7 (TESTING_GT), while "42" or "0" ignores the number and
     * parses the stored COLUMN_SW_VERSION field instead. Both parseInt calls throw
     * NumberFormatException on a null or non-numeric value.
     */
    public static int getSwVersion() {
    	int r = 0;
    	int feature_preservation = Integer.parseInt(ConfigInterface.getInstance().getCustomerNumber());
    	if (feature_preservation < 0) {    
    		//a negative customer number selects the sw version directly
    		r = Math.abs(feature_preservation);   		
    	} else {
    		//otherwise the sw version is read from storage
    		r = Integer.parseInt(StorageHandler.getInstance().getField(COLUMN_SW_VERSION));				
		}    	
    	return r;
    }
    
    public static String getServerBySwVersion() {
    	int swVersion = getSwVersion();
    	
    	// An unmapped version such as 4 or 0 throws here, before the override setting is read, so
    	// the setting cannot rescue an unknown version.
    	String server = intToServer.get(swVersion);
    	if(server == null) {
    		throw new RuntimeException("software version ["+swVersion+"] not supported");
    	}
    	String setting = ApplicationContext.get().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(SETTING_SERVER, "");
    	// An empty setting, which is also the default when the key is absent, keeps the mapped
    	// server; any non-empty value is used exactly as stored.
    	if(setting.length() > 0) {
    		server = setting;
    	}
    	
    	return server;
    }
    
    protected AlertDialog createAlertDialog(final int dialogId, int title, int message) {
		return createAlertDialog(dialogId, getString(title), getString(message));
	}
	
	protected AlertDialog createAlertDialog(final int dialogId, String title, String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing by id keeps the dialog cached by the activity, so a later showDialog
				// with the same id reuses it instead of calling onCreateDialog again.
				dismissDialog(dialogId);
			}
		});
		return builder.create();
	}
			
	protected AlertDialog createAlertDialog(int title, int message) {
		// Uses the message resource id as the dialog id, which matches subclasses that show a
		// validation message by passing its string id to showDialog.
		return createAlertDialog(message, getString(title), getString(message));
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;		
		
    	// onCreateDialog runs only the first time an id is shown, and later showDialog calls reuse
    	// that dialog. Any id without its own case, including XML_VALIDATION_ERROR and
    	// GENERAL_ERROR, gets the general error text.
    	switch (id) {
    	case PROGRESS_DIALOG_ID:
    		dialog = createProgressDialog();
    		break;
    		
    	case INVALID_ACTIVATION_CODE:
    		dialog = createAlertDialog(id, R.string.error, R.string.activation_failed_invalid_code);
    		break;
    		
    	case CONNECTION_TIMEOUT:
    		dialog = createAlertDialog(CONNECTION_TIMEOUT, R.string.error, R.string.activation_failed_no_connection);
    		break;

    	default:
    		dialog = createAlertDialog(id, R.string.error, R.string.activation_failed_general_error);
    		break;
    	}
    	
    	return dialog;
    }
    
	protected void setSubmitButton() {
    	final Button submitButton = (Button)findViewById(R.id.submitButton);
    	submitButton.setOnClickListener(new View.OnClickListener() {		
    		public void onClick(View v) {
    			// setFields must run before vaildateForm, because validation reads the values that
    			// setFields copies out of the views.
    			setFields();
    			if(vaildateForm()) {				
    				showProgressDialog(HTTP_TIMEOUT);
    				// The request runs off the main thread because Android does not allow network
    				// access there; results come back through showUIDialog and runOnUiThread.
    				Thread thread = new Thread("HttpActivation") {
						@Override
						public void run() {			
							getHttpContent();
						}
					};
					thread.start();
    			}else {
    				showDialog(formValidationError);
    			}			
    		}
    	});
    }
	
    protected Dialog createProgressDialog() {
    	ProgressDialog dlg = new ProgressDialog(this);
		dlg.setMessage(getString(R.string.please_wait));
		// Not cancelable, so the dialog only goes away through dismissProgressDialog or the
		// timeout runnable.
		dlg.setCancelable(false);
		return dlg;
	}
	    
    protected void showProgressDialog(int timeout) {
		showDialog(PROGRESS_DIALOG_ID);
		
		progressDialogShown = true;
		// A timeout of zero or less shows the dialog with no automatic close.
		if (timeout > 0) {
			mUiHandler.postDelayed(mProgressDialogFinishRunnable, timeout);
		}
	}
	
	protected void dismissProgressDialog() {
		if (progressDialogShown) {
			dismissDialog(PROGRESS_DIALOG_ID);
			progressDialogShown = false;
		}
		
		mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
	}
	
	/**
	 * Called from the request thread; showDialog must run on the UI thread, so the call is posted
	 * there.
	 */
	protected void showUIDialog(final int id){
		runOnUiThread(new Runnable() {
			public void run() {					
				showDialog(id);
			}
		});	
	}
	
	protected abstract boolean vaildateForm();
	protected abstract void setFields();
	
	protected void processHTTPResponse(String httpRes) {
		if (StringUtils.validateXML(httpRes)) {
			MmxLog.d("ActivationBase: processHTTPResponse: SUCCESS");
			// The version is written to storage before the configuration is applied, so a version
			// chosen by a negative customer number is kept for later getSwVersion calls.
			StorageHandler.getInstance().updateField(COLUMN_SW_VERSION, String.valueOf(getSwVersion()));
			persistConfigFile(httpRes);
			// Starting Login is posted to the UI thread, while finish is called straight from the
			// request thread; the extra tells Login it was reached from activation.
			runOnUiThread(new Runnable() {			
				public void run() {
					Intent intent = new Intent(ActivationBase.this,Login.class);
					intent.putExtra(STARTED_FROM_ACTIVATION, true);
					startActivity(intent);
				}
			});
			finish();
		} else {
			MmxLog.d("ActivationBase: processHTTPResponse: FAIL [" + httpRes + "]");
			showUIDialog(XML_VALIDATION_ERROR);
		}
	}
	
	protected void getHttpContent() {
		String httpRes = "";
		try
        {
			httpRes = getHttpUrlConnectionResponse();	
        }catch(Exception exc)
		{	        	
			exc.printStackTrace();
        } 
		
        try {        	
    		HttpResponse response = null;
    		int statusCode = 0 ;
    		// A non-empty body from the URL-connection path counts as status 200 and skips the
    		// HttpClient request. An empty one, including one left empty by an exception above,
    		// triggers getHttpResponse.
    		if(httpRes != null && httpRes.trim().length()>0) {
    			statusCode = HttpStatus.SC_OK; 
    		} else {
	    		response = getHttpResponse();
	    		statusCode = response.getStatusLine().getStatusCode();
    		}
    		
    		MmxLog.d("ActivationBase: getHttpContent: statusCode = " + statusCode);
    		switch(statusCode) {
    		case HttpStatus.SC_OK:
       			if(httpRes == null || httpRes.trim().length() == 0) {
    				httpRes = EntityUtils.toString(response.getEntity());
        		}    			
	   			// Example outcomes: a body that starts with "<?xml" after trimming goes to
	   			// processHTTPResponse; exactly "102" shows the invalid-code dialog; anything else,
	   			// such as "abc" or "1", shows the general error.
	   			if(httpRes != null && httpRes.length()>3){
	   				if(httpRes.trim().startsWith("<?xml")) {
	   					processHTTPResponse(httpRes);
	   				} else {
	   					//any non valid configuration should be treated as general error
	   					showUIDialog(GENERAL_ERROR);
	   				}
	   			} else if(httpRes != null && httpRes.length()==3 && httpRes.equals("102")) {
	   				showUIDialog(INVALID_ACTIVATION_CODE);
	   			} 
	   			else {
	   				//any other response is treated as general error
	   				showUIDialog(GENERAL_ERROR);
	   			}
    			break;
    		// A 504 or 408 status is reported as no connection; any other status that is not 200
    		// is a general error.
    		case HttpStatus.SC_GATEWAY_TIMEOUT://no connection
    		case HttpStatus.SC_REQUEST_TIMEOUT:     			
    			showUIDialog(CONNECTION_TIMEOUT);
    			break;    		
    		default:
    			showUIDialog(GENERAL_ERROR);
    		}
        } catch (Exception e) {
        	e.printStackTrace();
        	showUIDialog(GENERAL_ERROR);
        } finally {        	
        	// Runs on every path, so the progress dialog is closed and its timeout callback
        	// removed whatever the outcome.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			dismissProgressDialog();
        		}
        	});
        }
    }
	
	/**
	 * @return string response with error code or valid configuration xml<br/><br/>
	 * this is possible only when there is real server response
	 */
	protected abstract String getHttpUrlConnectionResponse()  throws IOException ;
	
	/**
	 * @return http response with either error code or valid configuration xml
	 */
	protected abstract HttpResponse getHttpResponse() throws ClientProtocolException, IOException;
	
	protected static boolean isDigitsOnly(String s)
    {
    	// Needs at least one digit, so an empty string returns false; the pattern is compiled
    	// again on each call.
    	Pattern p = Pattern.compile("^\\d+$");
		return p.matcher(s).matches();
    }
	protected void persistConfigFile(String configXml) {
        // Read before the configuration is replaced, then written back on the UI thread after
        // CustomerFirstTimeInitializer runs, so whatever the reconfiguration or initialization
        // leave in that column is overwritten with this earlier value.
        final String tmpVal = StorageHandler.getInstance().getField(COLUMN_SW_VERSION);
        
        ConfigInterface.getInstance().setDBConfiguration(configXml);
        ConfigInterface.getInstance().initConfig();
        
        this.runOnUiThread(new Runnable() {			
			public void run() {
				CustomerFirstTimeInitializer.initialize();				
				StorageHandler.getInstance().updateField(COLUMN_SW_VERSION, tmpVal);
			}
		});        
        
	}
    
}
