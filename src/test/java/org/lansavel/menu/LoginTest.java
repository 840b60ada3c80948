/*
 * Tests login both through the Login screen and through BroadsoftManager directly. The first two
 * tests start the call-control server with Backend.start(false) and drive the screen with submit,
 * then check the next activity or dialog, the stored password and the PBX settings synced
 * afterwards. The third uses loginAgainst, a loopback socket that answers each request with a
 * scripted reply, and checks that each malformed reply ends in an ERROR message. tearDown stops
 * the backend after every test.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.testsupport.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixmera.gen_i.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.ConfigInterface;
import org.lansavel.testsupport.Backend;
import org.lansavel.util.ApplicationContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.callcontrol.CallControlServer;

/** Login through the Login screen and the app's own managers against the call-control stand-in (TLS). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void rightPasswordOpensMobileOfficeWhichSyncsTheStoredSettings() {
        CallControlServer server = Backend.start(false);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The server's own password for USER is the correct one, so this login must reach
        // MobileOffice.
        Intent next = submit(login, server.password(Backend.USER), MobileOffice.class);

        // The next intent is flagged as synchronized, and the password is stored only after a
        // successful login.
        assertTrue(next.getBooleanExtra(Login.SYNCHRONIZED, false));
        assertEquals(server.password(Backend.USER), ConfigInterface.getInstance().getCallControlPwd());
        assertTrue(server.received().stream().anyMatch(d -> d.contains("LoginRequest14sp4")));

        MobileOffice office = Robolectric.buildActivity(MobileOffice.class, next).setup().get();
        TextView lastSync = office.findViewById(R.id.LastSyncTextView);
        // MobileOffice syncs on start; once the Last Sync label appears, the PbxSettings getters
        // return the settings stored on the server.
        waitFor(() -> lastSync.getText().toString().startsWith("Last Sync "));
        assertEquals("5550102", PbxSettings.getCallForwardingBusy().forwardToPhoneNumber());
        assertTrue(PbxSettings.getCallForwardingBusy().isActive());
        assertEquals(Arrays.asList("5550301"), PbxSettings.getSimultaneousRingPersonal().simRingPhoneNumbers());
        assertEquals(4, PbxSettings.getThirdPartyVoiceMailSupport().noAnswerNumberOfRings());
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndKeepsTheServersError() {
        Backend.start(false);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A null expected class makes submit wait for a dialog instead of a screen.
        submit(login, "not-the-password", null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(login.getString(R.string.login_failed), shadowOf(dialog).getTitle());
        // The parser keeps the server's error text, and the password stays unstored.
        assertEquals("Error 4962", ParserPBXSettings.getInstance().getErrMessage());
        assertEquals("", ConfigInterface.getInstance().getCallControlPwd());
    }

    /** Replies the stand-in never sends: each must end the login as a failure, not a success or a crash. */
    @Test
    public void malformedRepliesEndTheLoginAsAFailure() throws Exception {
        Backend.start(false);
        // A plain socket is needed because the scripted ServerSocket below does not speak TLS.
        BroadsoftManager.getManager().setSecure(false);
        String auth = "<BroadsoftDocument protocol=\"CAP\"%s><command commandType=\"responseAuthentication\">"
                + "<nonce>n1</nonce></command></BroadsoftDocument>";
        // an Error command without echo attribute (and without summary)
        BsMessage noEcho = loginAgainst(String.format(auth, " version=\"17.0\""),
                "<BroadsoftDocument protocol=\"OCI\"><command type=\"Error\"></command></BroadsoftDocument>");
        // The first reply is an authentication response carrying a version, the second an Error
        // command with neither echo nor summary.
        assertEquals(BsMessage.MessageType.ERROR, noEcho.getMessageType());
        // no version attribute in any reply
        BsMessage noVersion = loginAgainst(String.format(auth, ""),
                "<BroadsoftDocument protocol=\"OCI\"><command echo=\"AuthenticationRequest\"><nonce>n2</nonce>"
                        + "</command></BroadsoftDocument>");
        assertEquals(BsMessage.MessageType.ERROR, noVersion.getMessageType());
    }

    /** Types the password, clicks Next and waits for the next screen (or, with null, a dialog). */
    private static Intent submit(Login login, String password, Class<?> expected) {
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
        login.findViewById(R.id.NextButton).performClick();
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains every started activity, keeping the one of the expected class, so an
            // intermediate screen does not end the wait early.
            while ((i = shadowOf(login).getNextStartedActivity()) != null) {
                if (expected != null && expected.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return expected == null ? ShadowDialog.getLatestDialog() != null : found[0] != null;
        });
        return found[0];
    }

    /** Logs in through BroadsoftManager against a socket that answers each request with the next reply. */
    private static BsMessage loginAgainst(String... replies) throws Exception {
        // The callback adds each message it gets; a bounded queue is enough, since the poll
        // afterwards checks that only one arrived.
        BlockingQueue<BsMessage> result = new ArrayBlockingQueue<>(4);
        // Backlog 1 on the loopback address, with the system choosing the port passed to the
        // manager.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread script = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    for (String reply : replies) {
                        StringBuilder request = new StringBuilder();
                        // Reads one character at a time until the closing tag, which marks the end
                        // of each request.
                        while (request.indexOf("</BroadsoftDocument>") < 0) {
                            request.append((char) in.read());
                        }
                        out.write(reply.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    // After the last reply, blocks until the app closes the connection or sends
                    // more; any exception simply ends the script.
                    in.read();
                } catch (Exception ignored) {
                    // the app closed the connection
                }
            });
            script.start();
            BroadsoftManager.getManager().login(ApplicationContext.get(),
                    new BroadsoftConfiguration(Backend.USER, "pw", "127.0.0.1", socket.getLocalPort()),
                    (o, message) -> result.add((BsMessage) message));
            // Waits up to ten seconds for the login result.
            BsMessage message = result.poll(10, TimeUnit.SECONDS);
            assertNotNull("no login result", message);
            script.join(5000);
            // No second result may follow, so the login ends exactly once.
            assertNull(result.poll(200, TimeUnit.MILLISECONDS));
            return message;
        }
    }
}
