package org.lansavel.Chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;
import org.lansavel.Chat.XMPP.XMPPSettings;

/**
 * Test support: Debian's prosody on 127.0.0.1 and a free port, started through
 * stubs/prosody/start.sh with its own data folder, plus accounts and peer connections for tests.
 */
public final class Prosody {
	public static final String HOST = "127.0.0.1";
	public static final String PASSWORD = "secret";

	public final int port;
	private final File dir;
	private final Process process;

	private Prosody(int port, File dir, Process process) {
		this.port = port;
		this.dir = dir;
		this.process = process;
	}

	/** starts the server with the given accounts (password PASSWORD) and waits until it listens */
	public static Prosody start(String... users) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
			port = socket.getLocalPort();
		}
		File dir = Files.createTempDirectory("prosody").toFile();
		List<String> command = new ArrayList<String>();
		command.add("sh");
		command.add("stubs/prosody/start.sh");
		command.add(dir.getAbsolutePath());
		command.add(Integer.toString(port));
		for (String user : users) {
			command.add(user + ":" + PASSWORD);
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(dir, "start.out")).start();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && process.isAlive()) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(HOST, port), 500);
				return new Prosody(port, dir, process);
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		fail("prosody did not start: " + new String(Files.readAllBytes(new File(dir, "start.out").toPath())));
		return null;
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/** the server drops the user's sessions with a stream error, as when the connection is lost */
	public void drop(String user) throws Exception {
		new ProcessBuilder("prosodyctl", "--config", new File(dir, "prosody.cfg.lua").getPath(), "shell",
				"c2s:close('" + jid(user) + "', 'dropped', 'connection-timeout')").inheritIO().start().waitFor();
	}

	/** settings as the chat account screen would store them for the given user */
	public XMPPSettings settings(String user) {
		XMPPSettings settings = new XMPPSettings();
		settings.xmppUsername = user;
		settings.xmppPassword = PASSWORD;
		settings.xmppHost = HOST;
		settings.xmppPort = port;
		settings.xmppOnlineInBackground = false;
		return settings;
	}

	/** the other side of a test: a plain Smack client logged in and online as the given user */
	public XMPPConnection peer(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, port, HOST);
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(user, PASSWORD, "peer");
		return connection;
	}

	/** makes the two users see each other's presence */
	public void befriend(String a, String b) throws Exception {
		XMPPConnection first = peer(a);
		XMPPConnection second = peer(b);
		first.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		second.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		first.getRoster().createEntry(jid(b), b, null);
		second.getRoster().createEntry(jid(a), a, null);
		long end = System.currentTimeMillis() + 10000;
		while (!(isBoth(first, b) && isBoth(second, a))) {
			if (System.currentTimeMillis() > end) {
				fail(a + " and " + b + " did not become friends");
			}
			Thread.sleep(50);
		}
		first.disconnect();
		second.disconnect();
	}

	private static boolean isBoth(XMPPConnection connection, String user) {
		RosterEntry entry = connection.getRoster().getEntry(jid(user));
		return entry != null && entry.getType() == RosterPacket.ItemType.both;
	}

	public static String jid(String user) {
		return user + "@" + HOST;
	}

	/** runs the main looper until the condition holds; fails after 15 seconds */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Boolean done;
			try {
				done = condition.call();
			} catch (NullPointerException notYet) {
				done = false;
			}
			if (Boolean.TRUE.equals(done)) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			Thread.sleep(50);
		}
	}
}
