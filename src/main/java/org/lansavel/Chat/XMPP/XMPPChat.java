/*
 * Holds one conversation with otherJid as a message list loaded from storage. Incoming Smack
 * messages arrive through processMessage and outgoing text goes through sendMessage, mixed with
 * local timestamp and status lines. Each addMessage saves the whole list with the unread count,
 * and real messages raise that count, alerting the service only when no observer is registered.
 * Status lines are added only while observed, and trailing ones are pruned when observers leave.
 * The Smack Chat is opened on first send and detached by close.
 */
package org.lansavel.Chat.XMPP;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class XMPPChat extends XMPPServiceObservable implements MessageListener {
    /**
     * One chat line, with its timestamp set when it is created. The Parcel order is text, the
     * isMine byte, the isStatus byte and the timestamp in milliseconds, and the private
     * constructor reads them back the same way.
     */
    public static class Message implements Parcelable, Serializable {
        private static final long serialVersionUID = -7873814072043938994L;

        public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            public Message[] newArray(int size) {
                return new Message[size];
            }
        };

        public Message(String text, boolean isMine, boolean isStatus) {
            this.text = text;
            this.isMine = isMine;
            this.isStatus = isStatus;
            this.timestamp = new Date();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeByte((byte) (isMine ? 1 : 0));
            dest.writeByte((byte) (isStatus ? 1 : 0));
            dest.writeLong(timestamp.getTime());
        }

        private Message(Parcel in) {
            text = in.readString();
            isMine = in.readByte() == 0 ? false : true;
            isStatus = in.readByte() == 0 ? false : true;
            timestamp = new Date(in.readLong());
        }

        public String text;
        public boolean isMine;
        public boolean isStatus;
        public Date timestamp;
    }

    /**
     * Two minutes in milliseconds, 120000; a real message gets a timestamp line first when the
     * last line is older than this.
     */
    private static final int CHAT_TIMESTAMP_INTERVAL = 2 * 60 * 1000;

    private XMPPService xmppService;
    private Chat chat;
    private ArrayList<Message> messages;
    private int unobservedMessages;
    private boolean otherOnline;
    private String otherStatus;
    private XMPPStorage storage;
    
    public final String ownJid;
    public final String ownKey;
    public final String otherJid;

    public XMPPChat(XMPPService xmppService, String otherJid) {
        super("XMPPChat");

        this.xmppService = xmppService;
        this.ownJid = xmppService.getOwnJid();
        this.ownKey = XMPPController.getJidKey(ownJid);
        this.otherJid = otherJid;
        messages = new ArrayList<Message>();
        chat = null;
        storage = new XMPPStorage(xmppService);
        initMessages();
    }

    /**
     * loadChatHistory fills the cleared list and returns the unread count, which is then pushed to
     * the service.
     */
    private void initMessages() {
    	messages.clear();
        unobservedMessages = storage.loadChatHistory(ownJid, otherJid, messages);
        xmppService.setUnobservedMessages(this, unobservedMessages, false);
    }
    
    /**
     * Any presence but offline counts as online, and only a change of that state adds a line. A
     * null status counts as empty, and status changes are reported only while online. Example:
     * with otherStatus "busy", a null status while online gives "x cleared status".
     */
    public void updatePresenceInChat(String otherJid, XMPPPresenceMode presence, String status) {
        boolean isOnline = presence != XMPPPresenceMode.offline ? true : false;
        if (isOnline != otherOnline) {
            otherOnline = isOnline;
            addStatusMessage(String.format("%s %s", otherJid, isOnline ? "is online" : "is offline"));
        }

        if (status == null) {
            status = "";
        }
        if (isOnline && !status.equals(otherStatus)) {
            otherStatus = status;
            addStatusMessage(String.format(status.isEmpty() ? "%s cleared status" : "%s changed status to:\n%s", otherJid, status));
        }
    }

    public void updateConnectionModeOfChat(String otherJid, XMPPConnectionMode connectionMode) {
        String s = null;
        switch (connectionMode) {
        case offline:
            s = "You logged out or disconnected";
            break;
        case online:
            s = "You are now logged in";
            break;
        default:
            break;
        }

        if (s != null) {
            addStatusMessage(s);
        }
    }

    /**
     * Reading resets the unread count to zero. The result is a live subList view of messages, not
     * a copy, and a start past the size throws.
     */
    public List<Message> getMessages(int startMessageNumber) {
        unobservedMessages = 0;
        xmppService.setUnobservedMessages(this, unobservedMessages, false);
        return messages.subList(startMessageNumber, messages.size());
    }

    /**
     * Timestamp and status lines are made with isMine true, so they are skipped along with our own
     * lines; the result is null when no other line exists.
     */
    public String getLastForeignMessage() {
        String s = null;
        for (int i = messages.size() - 1; i >= 0; --i) {
            Message message = messages.get(i);
            if (!message.isMine) {
                s = message.text;
                break;
            }
        }
        return s;
    }

    /**
     * The text is listed as ours before any delivery attempt, so it stays shown even if sending
     * fails.
     */
    public void sendMessage(String s) {
        addMessage(s, true, false);
        ChatUtils.Runner<String> runner = new ChatUtils.Runner<String>() {
            @Override
            public void execute(String s) {
                String status = null;
                // Up to three attempts. An XMPPException ends at once as not delivered, while any
                // other exception, a null chat from getChatStream included, retries. A lost
                // connection triggers a reconnect before the retry.
                int retries = 3;
                while (retries > 0) {
                    try {
                        getChatStream().sendMessage(s);
                        status = null;
                        break;
                    } catch (XMPPException ex) {
                        Log.e("XMPP", "XMPPChat.sendMessage", ex);
                        status = "message not delivered";
                        break;
                    } catch (Exception ex) {
                        status = "cannot deliver message while offline";
                        if (ex instanceof IllegalStateException && ex.getMessage().contains("Not connected to server")) {
                            xmppService.reconnect();
                        } else {
                            Log.e("XMPP", "XMPPChat.sendMessage", ex);
                        }
                    }
                    --retries;
                }

                if (status != null) {
                    addStatusMessage(status);
                }
            }
        };
        runner.run(s);
    }

    /**
     * Wipes the stored history, reloads from storage, adds the opening lines again and calls
     * invalidate.
     */
    public void clearChatHistory() {
        storage.deleteChatHistory(ownJid, otherJid);
        initMessages();
        addOpeningMessage();
        invalidate();
    }

    /**
     * On failure this logs and returns null, leaving chat null so the next call tries to open it
     * again.
     */
    private Chat getChatStream() {
        if (chat == null) {
            try {
                chat = xmppService.openChat(this);
            } catch (Exception ex) {
                Log.e("XMPP", "XMPPChat.startChat", ex);
            }
        }
        return chat;
    }

    /**
     * Builds "subject: body" and puts the error on a new line, leaving out empty parts. Example:
     * subject "Hi" and body "there" give "Hi: there", an error "e" alone gives "e", and all empty
     * still stores an empty line.
     */
    public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
        Log.v("XMPP", String.format("XMPPChat.processMessage: %s", message.toXML()));

        XMPPError error = message.getError();
        String subject = message.getSubject();
        String body = message.getBody();
        String s = error == null ? null : error.getMessage();

        boolean isEmptyOrNullSubject = ChatUtils.isNullOrEmpty(subject);
        boolean isEmptyOrNullBody = ChatUtils.isNullOrEmpty(body);
        boolean isEmptyOrNullError = ChatUtils.isNullOrEmpty(s);
        
        StringBuilder sb = new StringBuilder();
        if (!isEmptyOrNullSubject) {
            sb.append(subject);
        }
        if (!isEmptyOrNullBody) {
            if (sb.length() > 0) {
                sb.append(": ");
            }
            sb.append(body);
        }
        if (!isEmptyOrNullError) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s);
        }
        addMessage(sb.toString(), false, false);
    }

    /**
     * A real message gets the timestamp check first so the timestamp precedes it, and it raises
     * the unread count even when observed. Status lines are neither counted nor timestamped. Every
     * call then runs update and saves the full list.
     */
    private void addMessage(String text, boolean isMine, boolean isStatus) {
        Message message = new Message(text, isMine, isStatus);
        if (!message.isStatus) {
            addTimeStampIfNeeded();
            messages.add(message);
            ++unobservedMessages;
            if (!isObserved()) {
                xmppService.setUnobservedMessages(this, unobservedMessages, true);
            }
        } else {
            messages.add(message);
        }
        update();
        storage.saveChatHistory(ownJid, otherJid, messages, unobservedMessages);
    }

    private void addTimeStampIfNeeded() {
        Message lastMessage = null;
        if (messages.size() > 0) {
            lastMessage = messages.get(messages.size() - 1);
        }
        // Example: a last line at 10:00:00 and now 10:02:01 give 121000 > 120000, so a timestamp
        // is added; a status line counts as the last line too.
        if (lastMessage == null || ((new Date().getTime()) - lastMessage.timestamp.getTime()) > CHAT_TIMESTAMP_INTERVAL) {
            addTimestampMessage(new Date());
        }
    }

    private boolean isObserved() {
        return mObservers.size() > 0;
    }

    /**
     * Timestamps are status lines marked as ours; this neither saves nor notifies, leaving both to
     * the caller.
     */
    private void addTimestampMessage(Date timestamp) {
        messages.add(new Message(timestamp.toLocaleString(), true, true));
    }

    /**
     * Nothing is added when nobody observes, so an unwatched chat collects no status lines.
     */
    private void addStatusMessage(String s) {
        if (isObserved()) {
            addMessage(s, true, true);
        }
    }

    public void close() {
        if (chat != null) {
            chat.removeMessageListener(this);
            chat = null;
        }
    }

    /**
     * The opening lines are added before the observer joins, so for a first observer
     * addStatusMessage still sees none and only a timestamp can appear.
     */
    @Override
    public void registerObserver(IXMPPServiceCallback observer) {
        addOpeningMessage();
        super.registerObserver(observer);
        Log.v("XMPP", String.format("XMPPChat.registerObserver: otherJid=%s, observers=%d", otherJid, mObservers.size()));
    }

    @Override
    public void unregisterAll() {
        super.unregisterAll();
        Log.v("XMPP", String.format("XMPPChat.unregisterAll: otherJid=%s, observers=%d", otherJid, mObservers.size()));
        removeStatusMessagesFromEnd();
    }

    @Override
    public void unregisterObserver(IXMPPServiceCallback observer) {
        super.unregisterObserver(observer);
        Log.v("XMPP", String.format("XMPPChat.unregisterObserver: otherJid=%s, observers=%d", otherJid, mObservers.size()));
        removeStatusMessagesFromEnd();
    }

    /**
     * Removes status and timestamp lines from the end back to the last real message. Example:
     * [msg, timestamp, "x is offline"] becomes [msg] and is saved. An all-status list becomes
     * empty and its stored history is deleted, and with no change nothing is written.
     */
    private void removeStatusMessagesFromEnd() {
        int n = messages.size();
        for (int i = n - 1; i >= 0; --i) {
            if (messages.get(i).isStatus) {
                messages.remove(i);
            } else {
                break;
            }
        }
        int m = messages.size();
        if (m == 0) {
            storage.deleteChatHistory(ownJid, otherJid);
        } else if (m < n) {
            storage.saveChatHistory(ownJid, otherJid, messages, unobservedMessages);
        }
    }

    /**
     * Presetting otherOnline to true and otherStatus to the contact's status makes the presence
     * check report only an offline contact, not the current status as a change.
     */
    private void addOpeningMessage() {
        addTimeStampIfNeeded();
        Contact contact = xmppService.createContact(otherJid);
        otherOnline = true;
        otherStatus = contact.status == null ? "" : contact.status;
        updatePresenceInChat(otherJid, contact.presence, contact.status);
    }
}
