package org.lansavel.broadsoft.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.util.ApplicationContext;
import org.robolectric.RobolectricTestRunner;

/**
 * The server closing its end of the OCI-P connection ends the session (no reader left spinning), and
 * the ended session ends later transactions with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEndOfStreamTest {

	@Test
	public void serverClosingTheStreamEndsTheSession() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Session session = new Session("alice@pbx.test", ApplicationContext.get(),
					RegisterAuthentication.UserType.CALL_CLIENT);
			session.connect("127.0.0.1", server.getLocalPort(), false);
			assertTrue(session.isConnected());
			try (Socket accepted = server.accept()) {
				accepted.getOutputStream().write("<BroadsoftDocument protocol=\"OCI\">".getBytes("UTF-8"));
			}
			long end = System.currentTimeMillis() + 5000;
			while (session.isConnected() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertFalse(session.isConnected());

			// a transaction handed to the ended session is terminated with an error, not thrown back
			List<Transaction> terminated = new ArrayList<>();
			session.executeTransaction(new LoginTransaction(new ITransactionListener() {
				public void onProcessing(Transaction transaction) {}
				public void onTransactionStep(Transaction transaction) {}
				public void onTerminated(Transaction transaction) { terminated.add(transaction); }
			}, "secret"));
			assertEquals(1, terminated.size());
			assertEquals("TERMINATED", terminated.get(0).getError().getError());
		}
	}
}
