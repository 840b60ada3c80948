package org.lansavel.testsupport;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.AppState;
import org.lansavel.util.ApplicationContext;

import stubs.callcontrol.CallControlServer;

/**
 * Shared test helper: puts a Robolectric test behind activation and login against the call-control
 * stand-in (stubs.callcontrol.CallControlServer, state access documented at its top).
 *
 * <pre>
 *   CallControlServer server = Backend.start();   // in @Before, after Robolectric has set up the app
 *   ...                                            // start Login / MobileOffice / any screen
 *   Backend.stop();                                // in @After
 * </pre>
 *
 * start() starts the stand-in on 127.0.0.1 over TLS (trusted through the JVM trust store settings, which
 * it sets when absent), marks the app's connection secure as CustomerFirstTimeInitializer does, forgets
 * what earlier tests left in the app's process-wide singletons, and stores the configuration an
 * activation would have stored (ConfigXml.setDBConfiguration, then initConfig): customer 1, enabled,
 * diversion mode OFF,
 * main mode on, serDom http://127.0.0.1:1 (nothing listens there), and a &lt;callControl&gt; section with
 * 127.0.0.1, the stand-in's port, USER and USER's password from the stand-in's data file, so Login goes
 * straight on to MobileOffice. start(false) stores no password, so Login shows its screen.
 */
public final class Backend {

    /** The user the stored configuration names (a user of the stand-in's data file). */
    public static final String USER = "alice@pbx.test";

    private static CallControlServer sServer;

    private Backend() {
    }

    public static CallControlServer start() {
        return start(true);
    }

    public static CallControlServer start(boolean loggedIn) {
        stop();
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", CallControlServer.trustStore());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        sServer = CallControlServer.start(0, true);
        forgetSingletons();
        BroadsoftManager.getManager().setSecure(true);
        ConfigInterface config = ConfigInterface.getInstance();
        config.setDBConfiguration(configuration(sServer.port(), loggedIn ? sServer.password(USER) : ""));
        config.initConfig();
        return sServer;
    }

    public static CallControlServer server() {
        return sServer;
    }

    public static void stop() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    private static String configuration(int port, String password) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration customerNumber=\"1\" version=\"1\">"
                + "<general><serial>4711000001</serial><enbl>1</enbl><mainMode>1</mainMode><diversionMode>OFF</diversionMode><autoPopUp>0</autoPopUp>"
                + "<licensedTo>" + USER + "</licensedTo><serDom>http://127.0.0.1:1</serDom>"
                + "<callControl><server>127.0.0.1</server><port>" + port + "</port><user>" + USER + "</user>"
                + "<password>" + password + "</password></callControl></general></configuration>";
    }

    /** A new test is a new process for the app: singletons built by an earlier test are dropped. */
    private static void forgetSingletons() {
        TestUtil.forget(ConfigInterface.class, StorageHandler.class, AppState.class, ParserPBXSettings.class);
        TestUtil.clear(BsContext.class, "sContext");
        BsContext.initialize(ApplicationContext.get());
        PbxSettings.setCallForwardingAlways(null);
        PbxSettings.setCallForwardingBusy(null);
        PbxSettings.setCallForwardingNoAnswer(null);
        PbxSettings.setDoNotDisturb(null);
        PbxSettings.setCallingLineIDDeliveryBlocking(null);
        PbxSettings.setSimultaneousRingPersonal(null);
        PbxSettings.setThirdPartyVoiceMailSupport(null);
        PbxSettings.setRemoteOffice(null);
    }
}
