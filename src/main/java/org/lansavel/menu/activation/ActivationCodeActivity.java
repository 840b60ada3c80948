/*
 * Activation screen that takes a ten-digit code, sends it as the id query parameter to the server
 * chosen by software version, and passes the body to the base class's response handling. It
 * supplies both request paths the base class calls: an HttpsURLConnection request for https
 * servers, and an HttpClient GET used as the fallback. Its own dialogs cover a server error and
 * the three validation messages, and every other id goes to the base class.
 */
package org.lansavel.menu.activation;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public class ActivationCodeActivity extends ActivationBase {
	/**
	 * Filled by setFields on each submit and read by both request methods on the background
	 * thread.
	 */
	private String code;
	private static final String SERVER_ERROR_CODE = "102";
		
	
	/**
	 * Appended to the server base and followed directly by the raw code; nothing here encodes the
	 * code.
	 */
	private static final String URI = "/MobilePages/extrainit.aspx?id=";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activation_code);
        setSubmitButton();
    }
    
    private static final int SERVER_ERROR = 1;
	
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch (id) {	
    	case SERVER_ERROR:
    		dialog = createAlertDialog(SERVER_ERROR, R.string.error, R.string.activation_code_failed);
    		break;
    		
    	// These string ids double as dialog ids: vaildateForm stores one in formValidationError,
    	// and the dialog shows that same string as its message.
    	case R.string.validation_no_code:
    	case R.string.validation_code_digits_only:
    	case R.string.validation_code_length:
    		dialog = createAlertDialog(R.string.error, id);
    		break;
    		
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
	
    /**
     * The checks run in order, so only the first failure is reported: "" gives the no-code
     * message, "12a" the digits-only one, "12345" the length one, and "0123456789" passes.
     */
    @Override
    protected boolean vaildateForm() {    
    	boolean r = false;
    	if (code.length() == 0) {
        	formValidationError = R.string.validation_no_code;
        }else if( !isDigitsOnly(code) ) {
        	formValidationError = R.string.validation_code_digits_only;
        }else if (code.length() != 10) {
        	formValidationError = R.string.validation_code_length;
        } else {
        	r = true;
        }
    	return r;
    }
    
    @Override
    protected void processHTTPResponse(String response) {
    	// A body of exactly "102" gets this activity's own code-failure dialog instead of the base
    	// class's handling.
    	if(SERVER_ERROR_CODE.equals(response)) {
    		showUIDialog(SERVER_ERROR);	
    	} else {
    		super.processHTTPResponse(response);
    	}
    }
    
    @Override
    protected void setFields() {    	
    	code = ((EditText)findViewById(R.id.code)).getText().toString();
    }
        
    private String postrocessServer(String server){    	
		if(!server.startsWith("http") || !server.contains("://")){
			server = "http://"+server;
		}
		return server;
    }
    
    @Override
    protected HttpResponse getHttpResponse() throws ClientProtocolException, IOException {
    	HttpResponse response = null;
    	ApplicationContext app = (ApplicationContext)ApplicationContext.get();
    	HttpClient client = app.getHttpClient();
    	
    	String server = getServerBySwVersion();
		server = postrocessServer(server);
    	
    	HttpGet request = new HttpGet(server+URI+code);
		// The code is replaced by "***" so it does not appear in the log.
		MmxLog.d("ActivationCodeActivity: getHttpResponse: ["+server+URI+"***]");
		
		response = client.execute(request);			
    	return response;
    }
    
    //only https servers get a connection here, others fail and fall back to getHttpResponse()
    @Override
    protected String getHttpUrlConnectionResponse() throws IOException {    	
    	String r = "";
    	
    	HttpURLConnection http = null;
    	String server = getServerBySwVersion();
    	
		// Uses the server as returned, without postrocessServer; a host with no scheme makes new
		// URL throw MalformedURLException, an IOException, which getHttpContent catches before it
		// falls back to getHttpResponse.
		URL url = new URL(server+URI+code);
		if(server.startsWith("https")) {
			try {
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				http = https;
			} catch (IOException e) {
				e.printStackTrace();
				return  r ;
			}
		}
		
		// getResponseMessage opens the connection and sends the request implicitly; a failure here
		// also propagates to getHttpContent.
		String msg = http.getResponseMessage();
		int code = http.getResponseCode();
		System.out.println("getHttpUrlConnectionResponse Msg: "+msg+" Code: "+code);
		InputStream in = null;
		try {
		in = http.getInputStream();
		String str = null;
		StringBuffer strBuf = new StringBuffer();
		while (true) {
		    byte[] buf = new byte[500];
		    
		    // Each read fills at most 500 bytes; the whole buffer is decoded with the platform
		    // default charset and cut to ret characters, and the loop ends when read returns -1 or
		    // 0.
		    int ret = in.read(buf);
		    if (ret != -1) {
		    	String st = new String(buf);
		    	strBuf.append(st.substring(0,ret));
		    	if (ret > 0) {
		    		continue;
		    	}
		    }
		    str = strBuf.toString();
		    break;
		}
		
    	return str;
		} finally {
			if (in != null) {
				in.close();
			}
			http.disconnect();
		}
    }	

}
