/*
 * Call-control stand-in: a small replacement, for runs and tests, of the call-control server that the
 * app reaches through org.lansavel.broadsoft (Session, OCISocket, the transactions and parsers). It speaks
 * the documents that res/raw's templates build (OCI and CAP, each ending with </BroadsoftDocument>) on one
 * TCP or TLS socket bound to 127.0.0.1, and computes every answer from the request and its own state. It
 * writes no whitespace between tags, since the app's parsers read such whitespace as text.
 *
 * Start: CallControlServer.start(port, tls) (port 0 = any free port), port(), stop(); or from a shell
 *   mvn -q test-compile && java -cp target/test-classes stubs.callcontrol.CallControlServer 2208 [tls]
 * which then reads commands from standard input (see main).
 *
 * Users: read at each start from users.txt beside this file (directory, password, the eight PBX settings
 * as "Service.element", personal phone list). Directory: system property "callcontrol.dir", default
 * stubs/server/stubs/callcontrol under the working directory.
 * TLS: serves its own certificate from callcontrol.p12 in that directory; clients trust it through the
 * JVM's trust store settings: javax.net.ssl.trustStore = trustStore() (PKCS12, password "standin").
 *
 * What it answers:
 * - CAP registerAuthentication and OCI AuthenticationRequest: a fresh nonce for the connection.
 * - OCI LoginRequest/LoginRequest14sp4: the signed password must be MD5(nonce ":" SHA-1(password)), hex;
 *   else an Error command: "[Error 4007] ..." for an unknown user, "[Error 4962] ..." for a wrong password.
 * - OCI get and modify requests of the eight services, the group directory (every user) and the personal
 *   phone list (add, modify, delete), for the logged-in user only. A modify with a malformed phone number
 *   is refused with "[Error 4636] ...", a bad boolean or count with "[Error 4002] ...", a duplicate or
 *   unknown personal entry with "[Error 4650] ..." / "[Error 4652] ...". Clearing a forward or remote
 *   office number also turns that service off.
 * - CAP registerRequest (failure element on a wrong password), acknowledgement, unRegisterRequest.
 * - CAP monitoringUsersRequest (Add/Delete/Replace): monitoringUsersResponse (failedUser for unknown ids),
 *   then pushes each newly monitored user's profileUpdate (initialUpdate, dnd On/Off) and sessionUpdate
 *   (offHook); later DND changes and off-hook changes (calls starting/ending) are pushed too.
 * - CAP callAction of a registered CallClient: Hold, Answer (resume/answer), Release, Dial, ConfStart,
 *   ConfRelease, XferConsult, XferCC applied to the user's stored calls; each changed call is pushed as a
 *   callUpdate (state 1 alerting, 2 active, 3 held, 5 released; personality 1 originator, 2 terminator)
 *   and conference changes as a sessionUpdate with conferenceState Active/Held/Released. A dialled call
 *   is pushed alerting, then active (the far end answers at once). 300 ms after a CallClient's
 *   acknowledgement its current calls are pushed.
 *
 * State access (all synchronized; user ids as in users.txt, keys as "Service.element"):
 *   received()                          each request document got, in order
 *   userIds(), password(user)
 *   setting(user, key), setSetting(user, key, value)   e.g. "DoNotDisturb.isActive" (pushes DND changes)
 *   personalList(user)                  name -> number, in order
 *   calls(user)                         copies of the user's calls (Call: id, remoteNumber, personality,
 *                                       state, conference)
 *   incomingCall(user, remoteNumber)    a call arrives (returns its id); remoteRelease(user, callId) ends it
 *   isRegistered(user, userType)        "CallClient" or "AttendantConsole"
 */
package stubs.callcontrol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class CallControlServer {

    static final String VERSION = "17.0";
    private static final String END = "</BroadsoftDocument>";
    private static final String STORE_PASSWORD = "standin";

    /** Elements of each service's get reply and modify request, in reply order. */
    private static final Map<String, List<String>> SERVICES = new LinkedHashMap<>();
    static {
        SERVICES.put("DoNotDisturb", Arrays.asList("isActive", "ringSplash"));
        SERVICES.put("CallForwardingAlways", Arrays.asList("isActive", "forwardToPhoneNumber", "isRingSplashActive"));
        SERVICES.put("CallForwardingBusy", Arrays.asList("isActive", "forwardToPhoneNumber"));
        SERVICES.put("CallForwardingNoAnswer", Arrays.asList("isActive", "forwardToPhoneNumber", "numberOfRings"));
        SERVICES.put("CallingLineIDDeliveryBlocking", Arrays.asList("isActive"));
        SERVICES.put("RemoteOffice", Arrays.asList("isActive", "remoteOfficePhoneNumber"));
        SERVICES.put("SimultaneousRingPersonal", Arrays.asList("isActive", "incomingCalls", "simRingPhoneNumber"));
        SERVICES.put("ThirdPartyVoiceMailSupport", Arrays.asList("isActive", "busyRedirectToVoiceMail",
                "noAnswerRedirectToVoiceMail", "serverSelection", "mailboxIdType", "noAnswerNumberOfRings",
                "alwaysRedirectToVoiceMail"));
    }
    private static final List<String> BOOLEANS = Arrays.asList("isActive", "ringSplash", "isRingSplashActive",
            "busyRedirectToVoiceMail", "noAnswerRedirectToVoiceMail", "alwaysRedirectToVoiceMail");
    private static final List<String> DIRECTORY_COLUMNS = Arrays.asList("Name", "User Id", "Title", "Last Name",
            "First Name", "Department", "Email Address", "Mobile", "Extension", "Number");
    private static final List<String> DIRECTORY_FIELDS = Arrays.asList(null, null, "title", "lastName",
            "firstName", "department", "email", "mobile", "extension", "number");

    static final int ALERTING = 1, ACTIVE = 2, HELD = 3, RELEASED = 5;
    static final int ORIGINATOR = 1, TERMINATOR = 2;

    /** One call of a user, as the user's phone sees it. */
    public static final class Call {
        public final String id;
        public final String remoteNumber;
        public final int personality;
        public int state;
        public boolean conference;

        Call(String id, String remoteNumber, int personality, int state) {
            this.id = id;
            this.remoteNumber = remoteNumber;
            this.personality = personality;
            this.state = state;
        }

        Call copy() {
            Call c = new Call(id, remoteNumber, personality, state);
            c.conference = conference;
            return c;
        }

        @Override
        public String toString() {
            return "Call[" + id + " " + remoteNumber + " state=" + state + " conf=" + conference + "]";
        }
    }

    private static final class User {
        final String id;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, String> personal = new LinkedHashMap<>();
        final List<Call> calls = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    /** One client connection and what it has done on it. */
    private final class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        String nonce;
        String sessionId = "";
        String ociUser;
        String capUser;
        String userType;
        final Set<String> monitored = new LinkedHashSet<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(String body, boolean oci) {
            String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BroadsoftDocument protocol=\""
                    + (oci ? "OCI" : "CAP") + "\" version=\"" + VERSION + "\">"
                    + (oci ? "<sessionId>" + esc(sessionId) + "</sessionId>" : "") + body + END;
            synchronized (out) {
                try {
                    out.write(doc.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            mConnections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[4096];
            try (InputStreamReader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.append(chunk, 0, n);
                    int end;
                    while ((end = buf.indexOf(END)) >= 0) {
                        String doc = buf.substring(0, end + END.length());
                        buf.delete(0, end + END.length());
                        int start = doc.indexOf('<');
                        handle(this, doc.substring(start));
                    }
                }
            } catch (IOException ignored) {
                // the client went away
            } finally {
                close();
            }
        }
    }

    private final ServerSocket mServer;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CallControlServer timer");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextCallId = 1;

    private CallControlServer(int port, boolean tls) throws Exception {
        loadUsers(new File(dir(), "users.txt"));
        if (tls) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir(), "callcontrol.p12"))) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            mServer = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } else {
            mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        Thread accept = new Thread(this::acceptLoop, "CallControlServer accept " + mServer.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    public static CallControlServer start(int port, boolean tls) {
        try {
            return new CallControlServer(port, tls);
        } catch (Exception e) {
            throw new IllegalStateException("call-control stand-in did not start", e);
        }
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        for (Connection c : mConnections) {
            c.close();
        }
        mTimer.shutdownNow();
    }

    public List<String> received() {
        return Collections.unmodifiableList(mReceived);
    }

    /** Absolute path of the trust store (PKCS12, password "standin") holding this server's certificate. */
    public static String trustStore() {
        return new File(dir(), "callcontrol-trust.p12").getAbsolutePath();
    }

    private static File dir() {
        return new File(System.getProperty("callcontrol.dir", "stubs/server/stubs/callcontrol"));
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Socket s = mServer.accept();
                Connection c = new Connection(s);
                mConnections.add(c);
                Thread t = new Thread(c, "CallControlServer connection " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void loadUsers(File file) throws IOException {
        User user = null;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                user = new User(line.substring(1, line.length() - 1));
                mUsers.put(user.id, user);
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("personal".equals(key)) {
                int colon = value.lastIndexOf(':');
                user.personal.put(value.substring(0, colon), value.substring(colon + 1));
            } else {
                user.fields.put(key, value);
            }
        }
    }

    // ---------------------------------------------------------------- state access

    public synchronized Set<String> userIds() {
        return new LinkedHashSet<>(mUsers.keySet());
    }

    public synchronized String password(String userId) {
        return mUsers.get(userId).fields.get("password");
    }

    public synchronized String setting(String userId, String key) {
        return value(mUsers.get(userId), key);
    }

    public synchronized void setSetting(String userId, String key, String value) {
        String before = setting(userId, "DoNotDisturb.isActive");
        mUsers.get(userId).fields.put(key, value);
        if (!before.equals(setting(userId, "DoNotDisturb.isActive"))) {
            pushPresence(userId, false, true, false);
        }
    }

    public synchronized Map<String, String> personalList(String userId) {
        return new LinkedHashMap<>(mUsers.get(userId).personal);
    }

    public synchronized List<Call> calls(String userId) {
        List<Call> copies = new ArrayList<>();
        for (Call c : mUsers.get(userId).calls) {
            copies.add(c.copy());
        }
        return copies;
    }

    public synchronized String incomingCall(String userId, String remoteNumber) {
        User u = mUsers.get(userId);
        boolean wasOffHook = !u.calls.isEmpty();
        // An arriving call always alerts the user here, whatever the stored DoNotDisturb or
        // CallForwardingAlways settings say. On a real call-control server, either of those
        // services when active would keep the call from ringing the user.
        Call call = new Call(String.valueOf(mNextCallId++), remoteNumber, TERMINATOR, ALERTING);
        u.calls.add(call);
        pushCall(u, call);
        offHookChanged(u, wasOffHook);
        return call.id;
    }

    public synchronized void remoteRelease(String userId, String callId) {
        User u = mUsers.get(userId);
        Call call = find(u, callId);
        if (call != null) {
            boolean wasOffHook = !u.calls.isEmpty();
            release(u, call);
            offHookChanged(u, wasOffHook);
        }
    }

    public synchronized boolean isRegistered(String userId, String userType) {
        for (Connection c : mConnections) {
            if (userId.equals(c.capUser) && userType.equals(c.userType)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- requests

    private synchronized void handle(Connection c, String doc) {
        mReceived.add(doc);
        List<Runnable> after = new ArrayList<>();
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            root = f.newDocumentBuilder().parse(new InputSource(new StringReader(doc))).getDocumentElement();
        } catch (Exception e) {
            c.send(error(null, "Error 4000", "Malformed request"), true);
            return;
        }
        boolean oci = "OCI".equals(root.getAttribute("protocol"));
        if (oci) {
            c.sessionId = childText(root, "sessionId");
        }
        StringBuilder reply = new StringBuilder();
        for (Element cmd : children(root, "command")) {
            String type = cmd.getAttribute("commandType");
            String r = oci ? oci(c, type, cmd, after) : cap(c, type, cmd, after);
            if (r != null) {
                reply.append(r);
            }
        }
        if (reply.length() > 0) {
            c.send(reply.toString(), oci);
        }
        for (Runnable r : after) {
            r.run();
        }
    }

    private String oci(Connection c, String type, Element cmd, List<Runnable> after) {
        String userId = childText(cmd, "userId");
        User u = mUsers.get(userId);
        if ("AuthenticationRequest".equals(type)) {
            if (u == null) {
                return error(type, "Error 4007", "Invalid login id " + userId);
            }
            c.nonce = nonce();
            return "<command echo=\"" + type + "\"><userId>" + esc(userId) + "</userId><nonce>" + c.nonce
                    + "</nonce><passwordAlgorithm>MD5</passwordAlgorithm></command>";
        }
        if ("LoginRequest".equals(type) || "LoginRequest14sp4".equals(type)) {
            if (u == null) {
                return error(type, "Error 4007", "Invalid login id " + userId);
            }
            if (c.nonce == null || !signed(u.fields.get("password"), c.nonce).equals(childText(cmd, "signedPassword"))) {
                c.ociUser = null;
                return error(type, "Error 4962", "Invalid password");
            }
            c.ociUser = userId;
            return "<command echo=\"" + type + "\"><loginType>User</loginType></command>";
        }
        if (u == null || !userId.equals(c.ociUser)) {
            return error(type, "Error 4003", "Not logged in as " + userId);
        }
        switch (type) {
            case "UserPhoneDirectoryGetListRequest":
                return directory(type);
            case "UserPersonalPhoneListGetListRequest":
                StringBuilder b = new StringBuilder("<command echo=\"" + type + "\">");
                for (Map.Entry<String, String> e : u.personal.entrySet()) {
                    b.append("<entry><entryName>").append(esc(e.getKey())).append("</entryName><phoneNumber>")
                            .append(esc(e.getValue())).append("</phoneNumber></entry>");
                }
                return b.append("</command>").toString();
            case "UserPersonalPhoneListAddListRequest":
            case "UserPersonalPhoneListDeleteListRequest":
            case "UserPersonalPhoneListModifyRequest":
                return personal(u, type, cmd);
            default:
                break;
        }
        String service = type.replaceFirst("^User", "").replaceFirst("(GetRequest(13mp16)?|ModifyRequest)$", "");
        if (!SERVICES.containsKey(service)) {
            // Only the eight services in SERVICES are served, so any other get or modify command
            // gets this error here, while a real call-control server answers many more OCI
            // commands.
            return error(type, "Error 4001", "Unsupported command");
        }
        if (type.endsWith("ModifyRequest")) {
            return modify(u, type, service, cmd, after);
        }
        StringBuilder b = new StringBuilder("<command echo=\"" + type + "\">");
        for (String el : SERVICES.get(service)) {
            String v = value(u, service + "." + el);
            if ("simRingPhoneNumber".equals(el)) {
                for (String n : v.split(",")) {
                    if (!n.isEmpty()) {
                        b.append("<simRingPhoneNumber>").append(esc(n)).append("</simRingPhoneNumber>");
                    }
                }
            } else if (!v.isEmpty()) {
                b.append('<').append(el).append('>').append(esc(v)).append("</").append(el).append('>');
            }
        }
        return b.append("</command>").toString();
    }

    private String directory(String type) {
        StringBuilder b = new StringBuilder("<command echo=\"" + type + "\"><directoryTable>");
        for (String h : DIRECTORY_COLUMNS) {
            b.append("<colHeading>").append(h).append("</colHeading>");
        }
        for (User user : mUsers.values()) {
            b.append("<row>");
            for (int i = 0; i < DIRECTORY_COLUMNS.size(); i++) {
                String v;
                if (i == 0) {
                    v = value(user, "firstName") + " " + value(user, "lastName");
                } else if (i == 1) {
                    v = user.id;
                } else {
                    v = value(user, DIRECTORY_FIELDS.get(i));
                }
                b.append("<col>").append(esc(v)).append("</col>");
            }
            b.append("</row>");
        }
        return b.append("</directoryTable></command>").toString();
    }

    private String modify(User u, String type, String service, Element cmd, List<Runnable> after) {
        Map<String, String> changes = new LinkedHashMap<>();
        for (Element e : children(cmd, null)) {
            String name = e.getTagName();
            if ("userId".equals(name)) {
                continue;
            }
            String v;
            if ("simRingPhoneNumberList".equals(name)) {
                name = "simRingPhoneNumber";
                List<String> numbers = new ArrayList<>();
                for (Element n : children(e, "phoneNumber")) {
                    numbers.add(n.getTextContent().trim());
                }
                v = String.join(",", numbers);
            } else {
                v = "true".equals(e.getAttribute("nil")) ? "" : e.getTextContent().trim();
            }
            if (!SERVICES.get(service).contains(name)) {
                return error(type, "Error 4002", "Unknown element " + name);
            }
            String problem = check(name, v);
            if (problem != null) {
                return error(type, problem.startsWith("phone") ? "Error 4636" : "Error 4002", "Invalid " + problem);
            }
            changes.put(name, v);
        }
        if ("".equals(changes.get("forwardToPhoneNumber")) || "".equals(changes.get("remoteOfficePhoneNumber"))) {
            changes.put("isActive", "false");
        }
        boolean dndBefore = Boolean.parseBoolean(value(u, "DoNotDisturb.isActive"));
        for (Map.Entry<String, String> e : changes.entrySet()) {
            u.fields.put(service + "." + e.getKey(), e.getValue());
        }
        if (dndBefore != Boolean.parseBoolean(value(u, "DoNotDisturb.isActive"))) {
            after.add(() -> pushPresence(u.id, false, true, false));
        }
        return "<command echo=\"" + type + "\"></command>";
    }

    /** Returns what is wrong with a modify value ("phone number x", "value x"), or null. */
    private static String check(String name, String v) {
        switch (name) {
            case "forwardToPhoneNumber":
            case "remoteOfficePhoneNumber":
                return v.isEmpty() || isNumber(v) ? null : "phone number " + v;
            case "simRingPhoneNumber":
                for (String n : v.split(",")) {
                    if (!n.isEmpty() && !isNumber(n) && !n.matches("[^@\\s]+@[^@\\s]+")) {
                        return "phone number " + n;
                    }
                }
                return null;
            case "numberOfRings":
            case "noAnswerNumberOfRings":
                return v.matches("[0-9]{1,2}") ? null : "value " + v;
            default:
                return !BOOLEANS.contains(name) || "true".equals(v) || "false".equals(v) ? null : "value " + v;
        }
    }

    private static boolean isNumber(String v) {
        return v.matches("\\+?[0-9*#]{1,30}");
    }

    private String personal(User u, String type, Element cmd) {
        Element entry = children(cmd, "entry").isEmpty() ? cmd : children(cmd, "entry").get(0);
        String name = childText(entry, "entryName");
        String number = childText(entry, "phoneNumber");
        if (type.contains("Add")) {
            if (name.isEmpty() || !isNumber(number)) {
                return error(type, name.isEmpty() ? "Error 4002" : "Error 4636", "Invalid entry " + name + ":" + number);
            }
            if (u.personal.containsKey(name)) {
                return error(type, "Error 4650", "Entry already exists " + name);
            }
            u.personal.put(name, number);
        } else if (!u.personal.containsKey(name)) {
            return error(type, "Error 4652", "Entry not found " + name);
        } else if (type.contains("Delete")) {
            u.personal.remove(name);
        } else {
            String newName = childText(cmd, "newEntryName");
            if (newName.isEmpty() || "null".equals(newName)) {
                newName = name;
            }
            if (!isNumber(number)) {
                return error(type, "Error 4636", "Invalid phone number " + number);
            }
            if (!newName.equals(name) && u.personal.containsKey(newName)) {
                return error(type, "Error 4650", "Entry already exists " + newName);
            }
            Map<String, String> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : u.personal.entrySet()) {
                if (e.getKey().equals(name)) {
                    renamed.put(newName, number);
                } else {
                    renamed.put(e.getKey(), e.getValue());
                }
            }
            u.personal.clear();
            u.personal.putAll(renamed);
        }
        return "<command echo=\"" + type + "\"></command>";
    }

    private String cap(Connection c, String type, Element cmd, List<Runnable> after) {
        String userId = childText(cmd, "userId");
        User u = mUsers.get(userId);
        switch (type) {
            case "registerAuthentication":
                c.nonce = nonce();
                return "<command commandType=\"responseAuthentication\"><nonce>" + c.nonce + "</nonce></command>";
            case "registerRequest":
                if (u == null || c.nonce == null
                        || !signed(u.fields.get("password"), c.nonce).equals(childText(cmd, "password"))) {
                    return "<command commandType=\"registerResponse\"><failure failureCause=\"Invalid user id or password\"></failure></command>";
                }
                c.capUser = userId;
                c.userType = childText(cmd, "userType");
                return "<command commandType=\"registerResponse\"><user userUid=\"" + esc(uid(userId))
                        + "\"></user></command>";
            case "acknowledgement":
                if ("CallClient".equals(c.userType) && userId.equals(c.capUser)) {
                    after.add(() -> mTimer.schedule(() -> {
                        synchronized (CallControlServer.this) {
                            for (Call call : u.calls) {
                                sendCall(c, call);
                            }
                        }
                    }, 300, TimeUnit.MILLISECONDS));
                }
                return null;
            case "unRegisterRequest":
                c.capUser = null;
                c.userType = null;
                c.monitored.clear();
                return null;
            case "monitoringUsersRequest":
                return monitoring(c, cmd, after);
            case "callAction":
                if (u != null && userId.equals(c.capUser) && "CallClient".equals(c.userType)) {
                    Element action = children(cmd, "action").get(0);
                    List<String> ids = new ArrayList<>();
                    String number = null;
                    for (Element p : children(action, "actionParam")) {
                        if ("Number".equals(p.getAttribute("actionParamName"))) {
                            number = p.getTextContent().trim();
                        } else {
                            ids.add(p.getTextContent().trim());
                        }
                    }
                    callAction(u, action.getAttribute("actionType"), ids, number);
                } else {
                    System.err.println("CallControlServer: callAction of an unregistered client ignored");
                }
                return null;
            default:
                return "<command commandType=\"" + esc(type) + "\" type=\"Error\"><summary>[Error 4001] Unsupported command</summary></command>";
        }
    }

    private String monitoring(Connection c, Element cmd, List<Runnable> after) {
        if (c.capUser == null) {
            return "<command commandType=\"monitoringUsersResponse\"><failure failureCause=\"Not registered\"></failure></command>";
        }
        String monType = childText(cmd, "monitoringType");
        if ("Replace".equals(monType)) {
            c.monitored.clear();
        }
        StringBuilder failed = new StringBuilder();
        for (Element e : children(cmd, "monUser")) {
            final String id = e.getTextContent().trim();
            if (!mUsers.containsKey(id)) {
                failed.append("<failedUser id=\"").append(esc(id)).append("\" failureReason=\"User not found\"></failedUser>");
            } else if ("Delete".equals(monType)) {
                c.monitored.remove(id);
            } else if (c.monitored.add(id)) {
                after.add(() -> {
                    User m = mUsers.get(id);
                    c.send(profileUpdate(m, true), false);
                    c.send(sessionUpdate(m), false);
                });
            }
        }
        return "<command commandType=\"monitoringUsersResponse\">" + failed + "</command>";
    }

    // ---------------------------------------------------------------- calls

    private void callAction(User u, String action, List<String> ids, String number) {
        boolean wasOffHook = !u.calls.isEmpty();
        Call call = ids.isEmpty() ? null : find(u, ids.get(0));
        switch (action) {
            case "Dial":
                holdOthers(u, null);
                Call dialled = new Call(String.valueOf(mNextCallId++), number, ORIGINATOR, ALERTING);
                u.calls.add(dialled);
                pushCall(u, dialled);
                dialled.state = ACTIVE;
                pushCall(u, dialled);
                break;
            case "Hold":
                if (call != null) {
                    for (Call c : group(u, call)) {
                        c.state = HELD;
                        pushCall(u, c);
                    }
                    if (call.conference) {
                        pushConference(u, "Held", conferenceIds(u));
                    }
                }
                break;
            case "Answer":
                if (call != null) {
                    holdOthers(u, call);
                    for (Call c : group(u, call)) {
                        c.state = ACTIVE;
                        pushCall(u, c);
                    }
                    if (call.conference) {
                        pushConference(u, "Active", conferenceIds(u));
                    }
                }
                break;
            case "Release":
                if (call != null) {
                    release(u, call);
                }
                break;
            case "XferCC":
                if (call != null && number != null && isNumber(number)) {
                    // XferCC only ends the user's call here and places no call to the number,
                    // whereas a real blind transfer connects the far end to that number.
                    release(u, call);
                }
                break;
            case "XferConsult":
                for (String id : ids) {
                    Call c = find(u, id);
                    if (c != null) {
                        release(u, c);
                    }
                }
                break;
            case "ConfStart":
                List<Call> members = new ArrayList<>();
                for (String id : ids) {
                    Call c = find(u, id);
                    if (c != null) {
                        members.add(c);
                    }
                }
                if (members.size() >= 2) {
                    for (Call c : u.calls) {
                        boolean member = members.contains(c);
                        c.conference = member;
                        c.state = member ? ACTIVE : (c.state == ACTIVE ? HELD : c.state);
                        pushCall(u, c);
                    }
                    pushConference(u, "Active", conferenceIds(u));
                }
                break;
            case "ConfRelease":
                List<String> released = conferenceIds(u);
                for (Call c : new ArrayList<>(u.calls)) {
                    if (c.conference) {
                        c.conference = false;
                        release(u, c);
                    }
                }
                if (!released.isEmpty()) {
                    pushConference(u, "Released", released);
                }
                break;
            default:
                System.err.println("CallControlServer: unsupported call action " + action);
                break;
        }
        offHookChanged(u, wasOffHook);
    }

    /** The call and, when it is in the conference, the other conference calls. */
    private static List<Call> group(User u, Call call) {
        List<Call> list = new ArrayList<>();
        for (Call c : u.calls) {
            if (c == call || (call.conference && c.conference)) {
                list.add(c);
            }
        }
        return list;
    }

    private void holdOthers(User u, Call keep) {
        for (Call c : u.calls) {
            boolean sameGroup = keep != null && (c == keep || (keep.conference && c.conference));
            if (!sameGroup && c.state == ACTIVE) {
                c.state = HELD;
                pushCall(u, c);
            }
        }
    }

    private void release(User u, Call call) {
        boolean conference = call.conference;
        u.calls.remove(call);
        call.state = RELEASED;
        pushCall(u, call);
        List<String> rest = conferenceIds(u);
        if (conference && rest.size() == 1) {
            find(u, rest.get(0)).conference = false;
            pushConference(u, "Released", rest);
        }
    }

    private static List<String> conferenceIds(User u) {
        List<String> ids = new ArrayList<>();
        for (Call c : u.calls) {
            if (c.conference) {
                ids.add(c.id);
            }
        }
        return ids;
    }

    private static Call find(User u, String id) {
        for (Call c : u.calls) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private void offHookChanged(User u, boolean wasOffHook) {
        if (wasOffHook != !u.calls.isEmpty()) {
            pushPresence(u.id, false, false, true);
        }
    }

    // ---------------------------------------------------------------- pushes

    private void pushCall(User u, Call call) {
        for (Connection c : mConnections) {
            if (u.id.equals(c.capUser) && "CallClient".equals(c.userType)) {
                sendCall(c, call);
            }
        }
    }

    private void sendCall(Connection c, Call call) {
        boolean group = false;
        for (User user : mUsers.values()) {
            group |= call.remoteNumber != null
                    && (call.remoteNumber.equals(value(user, "number")) || call.remoteNumber.equals(value(user, "extension")));
        }
        c.send("<command commandType=\"callUpdate\"><call callId=\"" + esc(call.id) + "\"><personality>"
                + call.personality + "</personality><state>" + call.state + "</state><remoteNumber>"
                + esc(call.remoteNumber) + "</remoteNumber><callType>" + (group ? 1 : 3) + "</callType></call></command>",
                false);
    }

    private void pushConference(User u, String state, List<String> ids) {
        StringBuilder b = new StringBuilder("<command commandType=\"sessionUpdate\"><offHook>")
                .append(!u.calls.isEmpty()).append("</offHook><numCalls>").append(u.calls.size())
                .append("</numCalls><maxCalls>4</maxCalls><epControl>true</epControl><conference conferenceState=\"")
                .append(state).append("\">");
        for (String id : ids) {
            b.append("<callIn callInId=\"").append(esc(id)).append("\"></callIn>");
        }
        b.append("</conference></command>");
        for (Connection c : mConnections) {
            if (u.id.equals(c.capUser) && "CallClient".equals(c.userType)) {
                c.send(b.toString(), false);
            }
        }
    }

    /** Sends the user's DND and/or off-hook state to every connection monitoring the user. */
    private void pushPresence(String userId, boolean initial, boolean dnd, boolean offHook) {
        User u = mUsers.get(userId);
        for (Connection c : mConnections) {
            if (c.monitored.contains(userId)) {
                if (dnd) {
                    c.send(profileUpdate(u, initial), false);
                }
                if (offHook) {
                    c.send(sessionUpdate(u), false);
                }
            }
        }
    }

    private String profileUpdate(User u, boolean initial) {
        return "<command commandType=\"profileUpdate\"><monitoredUserId>" + esc(u.id) + "</monitoredUserId>"
                + (initial ? "<initialUpdate></initialUpdate>" : "") + "<dnd>"
                + (Boolean.parseBoolean(value(u, "DoNotDisturb.isActive")) ? "On" : "Off") + "</dnd></command>";
    }

    private String sessionUpdate(User u) {
        return "<command commandType=\"sessionUpdate\"><monitoredUserId>" + esc(u.id) + "</monitoredUserId><offHook>"
                + !u.calls.isEmpty() + "</offHook></command>";
    }

    // ---------------------------------------------------------------- helpers

    private static String value(User u, String key) {
        String v = u.fields.get(key);
        if (v != null) {
            return v;
        }
        String el = key.substring(key.indexOf('.') + 1);
        if (el.endsWith("umberOfRings")) {
            return "0";
        }
        return BOOLEANS.contains(el) ? "false" : "";
    }

    private static String error(String echo, String code, String text) {
        return "<command" + (echo == null ? "" : " echo=\"" + esc(echo) + "\"") + " type=\"Error\"><summary>["
                + code + "] " + esc(text) + "</summary></command>";
    }

    private static String uid(String userId) {
        return "uid-" + userId;
    }

    private String nonce() {
        return Long.toString(Math.abs(mRandom.nextLong()), 36) + Long.toString(System.nanoTime(), 36);
    }

    /** MD5 hex of "nonce:" followed by the SHA-1 hex of the password. */
    static String signed(String password, String nonce) {
        try {
            String sha1 = hex(MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
            return hex(MessageDigest.getInstance("MD5").digest((nonce + ":" + sha1).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String childText(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
    }

    /**
     * Runs the stand-in: args [port [tls]]. Standard input then takes one command a line:
     * "call USER NUMBER" (a call arrives; prints its id), "end USER CALLID" (the far end hangs up),
     * "set USER KEY VALUE" (changes a setting, e.g. DoNotDisturb.isActive true), "quit".
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        boolean tls = args.length > 1 && "tls".equals(args[1]);
        CallControlServer server = start(port, tls);
        System.out.println("call-control stand-in on 127.0.0.1:" + server.port() + (tls ? " (TLS)" : "")
                + ", users " + server.userIds());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 4);
            try {
                if ("call".equals(w[0])) {
                    System.out.println("call " + server.incomingCall(w[1], w[2]));
                } else if ("end".equals(w[0])) {
                    server.remoteRelease(w[1], w[2]);
                } else if ("set".equals(w[0])) {
                    server.setSetting(w[1], w[2], w[3]);
                } else if ("quit".equals(w[0])) {
                    break;
                } else if (!w[0].isEmpty()) {
                    System.out.println("commands: call USER NUMBER | end USER CALLID | set USER KEY VALUE | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }
}
