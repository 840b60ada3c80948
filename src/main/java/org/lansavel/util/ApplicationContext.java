package org.lansavel.util;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.lansavel.core.CoreFirstTimeInitializer;
import org.lansavel.customer.CustomerFirstTimeInitializer;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the process-wide context and one shared HTTP client.
 */
public class ApplicationContext extends Application {
	private static Context sContext;

	private HttpClient mHttpClient;

	public static Context get() {
		return sContext;
	}

	public static void set(Context context) {
		sContext = context;
	}

	// Set as soon as the application has its context, so that a component built before onCreate
	// (Robolectric builds the manifest's receivers then) finds it too.
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		set(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		set(this);
		CoreFirstTimeInitializer.initialize(this);
		CustomerFirstTimeInitializer.initialize();
	}

	public synchronized HttpClient getHttpClient() {
		if (mHttpClient == null) {
			// Android's own org.apache.http classes hide httpclient's TLS part, so this client
			// speaks plain HTTP (HTTPS servers are reached through HttpsURLConnection).
			mHttpClient = HttpClients.custom().useSystemProperties()
					.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build();
		}
		return mHttpClient;
	}
}
