package org.lansavel.broadsoft.transport;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.lansavel.util.MmxLog;

/**
 * The TCP (or TLS) connection to the OCI-P server. Documents are written through
 * getOutputStream() and read one at a time through getReader(). The end of the server's stream
 * is reported as an EOFException, so the reading session ends instead of polling a dead stream.
 */
public class OCISocket
{
	private static final int CONNECT_TIMEOUT = 30 * 1000;

	private final String mHost;
	private final int mPort;
	private final boolean mSsl;
	private Socket mSocket;
	private volatile boolean mEndOfStream;

	public OCISocket(String host, int port, boolean ssl)
	{
		mHost = host;
		mPort = port;
		mSsl = ssl;
	}

	public void connect() throws IOException
	{
		MmxLog.d("OCISocket: connect: [" + mHost + ":" + mPort + "], ssl=" + mSsl);
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
		if (mSsl)
		{
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, mHost, mPort, true);
			sslSocket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mHost, sslSocket.getSession()))
			{
				sslSocket.close();
				throw new SSLPeerUnverifiedException("OCI-P server certificate does not match host " + mHost);
			}
			socket = sslSocket;
		}
		mSocket = socket;
	}

	public OutputStreamWriter getOutputStream() throws IOException
	{
		return new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
	}

	public Reader getReader() throws IOException
	{
		InputStream in = new FilterInputStream(mSocket.getInputStream())
		{
			@Override
			public int read() throws IOException
			{
				int c = super.read();
				if (c == -1)
				{
					mEndOfStream = true;
					throw new EOFException("OCI-P stream closed by the server");
				}
				return c;
			}
		};
		return new OciDinReader(in);
	}

	public boolean isConnected()
	{
		return mSocket != null && mSocket.isConnected() && !mSocket.isClosed() && !mEndOfStream;
	}

	public void close()
	{
		if (mSocket == null)
			return;
		try
		{
			mSocket.close();
		}
		catch (IOException e)
		{
			MmxLog.v("OCISocket: close: " + e);
		}
	}
}
