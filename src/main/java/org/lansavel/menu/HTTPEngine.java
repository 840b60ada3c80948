/*
 * Sends one HTTP request per configured attempt and reports each attempt's outcome to observers as
 * a ResponseBean. Callers set the URL, method, body, content type, authorization and attempt count
 * through the setters, then invoke run. run stops once a 200 or 201 arrives or the attempts run
 * out. Every attempt lasts at least MIN_HTTP_TIME, records its code in AppState and notifies
 * observers once. Constructing an instance replaces the process-wide HttpsURLConnection hostname
 * verifier and socket factory with ones that delegate to the platform defaults.
 */
package org.lansavel.menu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Observable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;
import org.lansavel.util.Base64;
import org.lansavel.util.MmxLog;
import org.lansavel.util.Utils;

@SuppressWarnings("deprecation")
public class HTTPEngine extends Observable implements Runnable {

	public static final String METHOD_POST = "POST" ;
	public static final String METHOD_PUT = "PUT" ;
	public static final String METHOD_GET = "GET" ;
	public static final String METHOD_DELETE = "DELETE" ;
	
	private String serverUrl,  postData, authorization;
	private String method = METHOD_POST;
	private String mContentType  = null ;
	public static final String NO_CODE = "";
	/**
	 * Lower bound per attempt in milliseconds; run sleeps off the remainder, so an attempt that
	 * finishes in 500 ms waits another 1500 ms before notifying.
	 */
	private static long MIN_HTTP_TIME = 2000l;

	// platform hostname verifier, captured before this class installs its own
	private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Milliseconds passed to setReadTimeout on each attempt's connection.
	 */
	private int TIMEOUT = 10 * 1000;
	
	/**
	 * Number of loop iterations in run; with 0 or less, run sends nothing and notifies no one.
	 */
	private int mAttempts = 1; 
	
	/**
	 * Both installers change static HttpsURLConnection defaults, so they affect every HTTPS
	 * connection opened afterwards in the process, and each new instance installs them again.
	 */
	public HTTPEngine() {
		trustAllHosts();
		trustAllCertificates();
	}
	
	public void setContentType(String contentType) {
		mContentType  =  contentType ;
	}
	
	public HTTPEngine setUrl(String url) {
		this.serverUrl = url ;
		return this ;
	}
	
	public HTTPEngine setMethod(String method) {
		this.method = method ;
		return this ;
	}

	public void setPostData(String postData) {
		this.postData = postData ;
	}
	
	/**
	 * The whole argument is Base64-encoded using the platform default charset and is later sent as
	 * "Basic " followed by that value; it is not split or combined with anything else.
	 */
	public void setAuthorization(String username) {
		this.authorization = Base64.encode(username.getBytes()) ;
	}
	
	public void setAttempts(int attempts) {
		mAttempts = attempts ;
	}
	
	/**
	 * Reads the body one byte at a time until end of stream into a buffer that grows as needed,
	 * then decodes all bytes with the platform default charset; an empty body yields an empty
	 * string.
	 */
	private String readResponse(HttpURLConnection httpCon) throws IOException {
		final InputStream is = httpCon.getInputStream() ;
		final ByteArrayBuffer byteBuffer = new ByteArrayBuffer(1) ;
		while (true) {
			int b = is.read();
			if (b == -1)
				break;
			byteBuffer.append(b);
		}
					
		String response = new String(byteBuffer.toByteArray()) ;
		return response ;
	}
		
	/**
	 * The writer uses the default charset, matching the byte count run passes to
	 * setFixedLengthStreamingMode; the underlying stream is closed in finally even if the write
	 * fails.
	 */
	private void writeData(HttpURLConnection httpCon, String data) throws IOException {
		MmxLog.d("HTTPEngine: writeData: " + data) ;
		OutputStream os = null;
		try {
			os = httpCon.getOutputStream();
			OutputStreamWriter wr = new OutputStreamWriter(os);
			wr.write(data);
			wr.flush();
		} finally {
			if (os != null)
				os.close();
		}
	}

	public static final int CODE = 0;
	public static final int BODY = 1;
	private static final String GENERAL_ERROR_CODE = "-1" ;
	private static final String GENERAL_ERROR_MSG = "An error has occured. Please try again" ;
	
	@Override
	public void run() {
		for (int attempts = 0; attempts < mAttempts; attempts++) {			
			long time1 = System.currentTimeMillis() ;
			// Starts as the general error, so an exception before any status is read reports code
			// -1 with the generic message.
			ResponseBean response = new ResponseBean(GENERAL_ERROR_CODE, GENERAL_ERROR_MSG) ;
			// Set on every attempt because notifyObservers clears the changed flag after
			// delivering.
			setChanged();			
			try {
				final URL url = new URL(serverUrl);
				final HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setRequestMethod(method);				
				if (mContentType != null) {
					httpCon.setRequestProperty("Content-Type", mContentType) ;
				} else {
					httpCon.setRequestProperty("Content-Type", "application/xml") ;
				}
				
				httpCon.setDoOutput(true);
				httpCon.setDoInput(true);
				if (authorization != null) {
					httpCon.setRequestProperty ("Authorization", "Basic " + authorization);
				}
				httpCon.setReadTimeout(TIMEOUT) ;
									
				// Fixed-length mode must be set before the body is written, and it applies only to
				// non-empty POST bodies, the only requests that write one.
				if (METHOD_POST.equals(method) && postData != null && postData.length() > 0) {
					httpCon.setFixedLengthStreamingMode(postData.getBytes().length);
				}				
				try {
					if (METHOD_POST.equals(method) && postData != null && postData.length() > 0) {
						writeData(httpCon, postData) ;
					}

					final int status = httpCon.getResponseCode() ;					
					response.setDebugInfo("status=" + status) ;
					response.setCode(String.valueOf(status)) ;
					// Any status other than 200 or 201 keeps the generic message and moves to the
					// next attempt; both finally blocks still run, so the connection is dropped
					// and observers see the failed code.
					if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
						continue ;
					
					response.setMessage(readResponse(httpCon)) ;
				} finally {
					httpCon.disconnect();
				}
				// Reached only on 200 or 201; the outer finally still runs first, so the success
				// is notified once and the loop ends.
				return ;
			} catch (Exception e) {
				e.printStackTrace();				
				response.setDebugInfo(e.toString()) ;

			} finally {				
				MmxLog.d("HTTPEngine: run: " + "serverUrl: [" + serverUrl + "]; method: [" + method + "]; response: [" + response.toString() + "]") ;
				
				AppState.getInstance().setLastCode(response.getCode()) ; 
				// Pads the attempt up to MIN_HTTP_TIME; if the request took longer, the difference
				// is negative and no sleep happens.
				long millis = MIN_HTTP_TIME - (System.currentTimeMillis() - time1) ;
				if (millis > 0) {
					Utils.sleep(millis) ;
				}
				notifyObservers(response);
			}
		}		
	}
	
	

	/**
	 * Installed as the default verifier; it defers to the verifier that was default when this
	 * class loaded, so it never calls itself.
	 */
	public class MyVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			// delegate to the platform's standard hostname check
			return DEFAULT_VERIFIER.verify(hostname, session);
		}
	}

	public class MyTrustManager implements X509TrustManager {

		private final X509TrustManager defaultTrustManager;

		public MyTrustManager() throws GeneralSecurityException {
			// use the platform's default trust store for certificate validation
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			// Takes the first manager the factory returns and casts it to X509TrustManager; a
			// failed cast propagates out of the constructor.
			defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {			
			return defaultTrustManager.getAcceptedIssuers();
		}
	}

	private void trustAllHosts() {
		HttpsURLConnection.setDefaultHostnameVerifier(new MyVerifier()) ;
	}

	/**
	 * If any step throws, the message is printed and the previous default socket factory stays in
	 * place.
	 */
	private void trustAllCertificates() {
		try {
			MyTrustManager[] myTrustmangers = new MyTrustManager[] { new MyTrustManager() };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, myTrustmangers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception ex) {
			System.out.println("trustAllCertificates: " + ex);
		}
	}

}
