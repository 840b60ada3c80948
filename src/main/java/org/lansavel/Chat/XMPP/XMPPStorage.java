package org.lansavel.Chat.XMPP;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class XMPPStorage {

    private static final String PREFIX = "XMPP";
    private static final String CHAT = "chat";
    private static final String AVATAR = "avatar";
    private static final String UNOBSERVED_MESSAGES = "unobserved";
    private static final String ROSTER = "roster";
    private static final String AVATAR_HASHES = "avatar_hashes";
    private static final String AUTO_CONNECT_SETTINGS = "auto_connect_settings";

    private Context context;

    public XMPPStorage(Context context) {
        this.context = context;
    }

    /**
     * Only the avatar-hash file gets an ".obj" suffix. Example: AVATAR_HASHES gives
     * "XMPP_avatar_hashes.obj". AUTO_CONNECT_SETTINGS gives "XMPP_auto_connect_settings", which
     * getSharedPreferences uses as a preferences name rather than a file.
     */
    private static String getStorageName(String type) {
        return String.format("%s_%s%s", PREFIX, type, type == AVATAR_HASHES ? ".obj" : "");
    }
    /**
     * One file per JID, for example "XMPP_avatar_<key>.jpg" or "XMPP_roster_<key>.obj".
     */
    private static String getStorageName(String type, String jid) {
        String ext = type == AVATAR ? "jpg" : "obj";
        return String.format("%s_%s_%s.%s", PREFIX, type, XMPPController.getJidKey(jid), ext);
    }
    /**
     * One chat file per account and peer pair: "XMPP_chat_<ownKey>_<otherKey>.obj".
     */
    private static String getStorageName(String type, String ownJid, String otherJid) {
        return String.format("%s_%s_%s_%s.obj", PREFIX, type, XMPPController.getJidKey(ownJid), XMPPController.getJidKey(otherJid));
    }


    /**
     * A null bitmap removes the stored avatar. A failed write deletes the file so loadAvatar never
     * decodes a truncated image.
     */
    public void saveAvatar(String jid, Bitmap bitmap) {
        String fileName = getStorageName(AVATAR, jid);
        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
            catch (Exception ex) {
                Log.e(PREFIX, "XMPPStorage.saveBitmap: Cannot save avatar file " + fileName, ex);
                delete(fileName);
            }
            finally {
                close(fos, null);
            }
        }
        else
            context.deleteFile(fileName);
    }
    /**
     * Returns null when no avatar file exists. An unreadable file is deleted and also yields null.
     */
    public Bitmap loadAvatar(String jid) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        String fileName = getStorageName(AVATAR, jid);
        try {
            fis = context.openFileInput(fileName);
            if (fis != null)
                bitmap = BitmapFactory.decodeStream(fis);
        }
        catch (FileNotFoundException ex) {

        }
        catch (Exception ex) {
            Log.e(PREFIX, "XMPPStorage.loadBitmap: Cannot load avatar file " + fileName, ex);
            delete(fileName);
            bitmap = null;
        }
        finally {
            close(fis, null);
        }
        return bitmap;
    }

    public void saveAvatarHashes(HashMap<String, String> avatarHashes) {
        avatarHashesStore.save(getStorageName(AVATAR_HASHES), avatarHashes);
    }
    public HashMap<String, String> loadAvatarHashes() {
        return avatarHashesStore.load(getStorageName(AVATAR_HASHES));
    }

    public void saveChatHistory(String ownJid, String otherJid, ArrayList<XMPPChat.Message> chatMessages, int unobservedMessages) {
        chatHistoryStore.save(getStorageName(CHAT, ownJid, otherJid), new ChatHistory(unobservedMessages, chatMessages));
    }
    /**
     * Appends to chatMessages without clearing it. Returns the stored unobserved count, or 0 when
     * there is no history.
     */
    public int loadChatHistory(String ownJid, String otherJid, ArrayList<XMPPChat.Message> chatMessages) {
        ChatHistory chatHistory = chatHistoryStore.load(getStorageName(CHAT, ownJid, otherJid));
        int unobservedMessages = chatHistory == null ? 0 : chatHistory.key;
        if (chatHistory != null)
            chatMessages.addAll(chatHistory.value);
        return unobservedMessages;
    }
    public void deleteChatHistory(String ownJid, String otherJid) {
        try {
            context.deleteFile(getStorageName(CHAT, ownJid, otherJid));
        }
        catch (Exception ex) {

        }
    }

    public void saveUnobservedMessages(String ownJid, HashMap<String, Integer> unobservedMessagesMap) {
        unobservedMessagesStore.save(getStorageName(UNOBSERVED_MESSAGES, ownJid), unobservedMessagesMap);
    }
    /**
     * Replaces the map's contents and returns the sum of all per-JID counts. A null or empty
     * ownJid leaves the map empty and returns 0.
     */
    public int loadUnobservedMessages(String ownJid, HashMap<String, Integer> unobservedMessagesMap) {
        int unobservedMessages = 0;
        unobservedMessagesMap.clear();
        if (!ChatUtils.isNullOrEmpty(ownJid)) {
            HashMap<String, Integer> loadedUnobservedMessages = unobservedMessagesStore.load(getStorageName(UNOBSERVED_MESSAGES, ownJid));
            if (loadedUnobservedMessages != null)
                unobservedMessagesMap.putAll(loadedUnobservedMessages);
            for (Integer unobPerJid : unobservedMessagesMap.values())
                unobservedMessages += unobPerJid;
        }
        return unobservedMessages;
    }

    public void saveRosterContacts(String ownJid, ArrayList<Contact> rosterContacts) {
        rosterStore.save(getStorageName(ROSTER, ownJid), rosterContacts);
    }
    public ArrayList<Contact> loadRosterContacts(String ownJid) {
        return rosterStore.load(getStorageName(ROSTER, ownJid));
    }

    /**
     * Passing null clears the stored settings, after which loadAutoConnectSettings returns null.
     */
    public void saveAutoConnectSettings(XMPPSettings autoConnectSettings) {
        SharedPreferences prefs = getSharedPreferences(AUTO_CONNECT_SETTINGS);
        if (autoConnectSettings == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
        else
            autoConnectSettings.writeToSharedPreferences(prefs);
    }
    public XMPPSettings loadAutoConnectSettings() {
        SharedPreferences prefs = getSharedPreferences(AUTO_CONNECT_SETTINGS);
        return XMPPSettings.getSettings(prefs);
    }

    public SharedPreferences getSharedPreferences(String category) {
        return context.getSharedPreferences(getStorageName(category), Context.MODE_PRIVATE);
    }

    /**
     * The object stream is closed before the file stream it wraps. Close errors are ignored.
     */
    private void close(FileOutputStream fos, ObjectOutputStream oos) {
        if (oos != null)
            try {
                oos.close();
            } catch (IOException e) {
            }
        if (fos != null)
            try {
                fos.close();
            } catch (IOException e) {
            }
    }
    private void close(FileInputStream fis, ObjectInputStream ois) {
        if (ois != null)
            try {
                ois.close();
            } catch (IOException e) {
            }
        if (fis != null)
            try {
                fis.close();
            } catch (IOException e) {
            }
    }
    private void delete(String fileName) {
        context.deleteFile(fileName);
    }

    /**
     * Shared load/save skeleton. Subclasses define only the serialized layout. A failed save
     * deletes the file so a partial write is never read back.
     */
    private abstract class Store<T> {
        private String typeName;
        public Store(String typeName) {
            this.typeName = typeName;
        }

        protected abstract T load(ObjectInputStream ois)  throws IOException, ClassNotFoundException;
        protected abstract void save(ObjectOutputStream oos, T value) throws IOException;

        public void save(String fileName, T obj) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                if (fos != null) {
                    oos = new ObjectOutputStream(fos);
                    save(oos, obj);
                }
            }
            catch (Exception ex) {
                Log.e(PREFIX, String.format("XMPPStorage.%s.save: Cannot save file %s", typeName, fileName), ex);
                delete(fileName);
            }
            finally {
                close(fos, oos);
            }
        }
        /**
         * A missing file returns null without logging. Any other failure, such as corrupt data or
         * a changed class, deletes the file and returns null, so the next save starts fresh.
         */
        public T load(String fileName) {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            T obj = null;
            try {
                fis = context.openFileInput(fileName);
                if (fis != null) {
                    ois = new ObjectInputStream(fis);
                    obj = load(ois);
                }
            }
            catch (FileNotFoundException ex) {

            }
            catch (Exception ex) {
                Log.e(PREFIX, String.format("XMPPStorage.%s.load: Cannot load file %s", typeName, fileName), ex);
                delete(fileName);
                obj = null;
            }
            finally {
                close(fis, ois);
            }
            return obj;
        }
    }
    /**
     * key holds the unobserved message count, value holds the messages.
     */
    private class ChatHistory extends ChatUtils.Pair<Integer, ArrayList<XMPPChat.Message>> {
        public ChatHistory(Integer k, ArrayList<XMPPChat.Message> v) {
            super(k, v);
        }
    }
    private Store<ChatHistory> chatHistoryStore = new Store<ChatHistory>("chatHistoryStore") {
        @Override
        protected void save(ObjectOutputStream oos, ChatHistory chatHistory) throws IOException {
            // Layout is the unobserved count as an int, then the message list. load must read them
            // in this order.
            oos.writeInt(chatHistory.key);
            oos.writeObject(chatHistory.value);
        }

        @Override
        protected ChatHistory load(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int unobservedMessages = ois.readInt();
            @SuppressWarnings("unchecked")
            ArrayList<XMPPChat.Message> chatMessages = (ArrayList<XMPPChat.Message>)ois.readObject();
            return new ChatHistory(unobservedMessages, chatMessages);
        }
    };
    private Store<HashMap<String, Integer>> unobservedMessagesStore = new Store<HashMap<String, Integer>>("unobservedMessagesStore") {
        @Override
        protected void save(ObjectOutputStream oos, HashMap<String, Integer> unobservedMessagesMap) throws IOException {
            oos.writeObject(unobservedMessagesMap);
        }

        protected HashMap<String, Integer> load(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
            HashMap<String, Integer> unobservedMessagesMap =
                    (HashMap<String, Integer>)ois.readObject();
            return unobservedMessagesMap;
        }
    };
    private Store<ArrayList<Contact>> rosterStore = new Store<ArrayList<Contact>>("rosterStore") {
        @Override
        protected void save(ObjectOutputStream oos, ArrayList<Contact> rosterContacts) throws IOException {
            oos.writeObject(rosterContacts);
        }

        protected ArrayList<Contact> load(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
            ArrayList<Contact> rosterContacts =
                    (ArrayList<Contact>)ois.readObject();
            return rosterContacts;
        }
    };
    private Store<HashMap<String, String>> avatarHashesStore = new Store<HashMap<String, String>>("avatarHashesStore") {
        @Override
        protected void save(ObjectOutputStream oos, HashMap<String, String> avatarHashes) throws IOException {
            oos.writeObject(avatarHashes);
        }

        @Override
        protected HashMap<String, String> load(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            @SuppressWarnings("unchecked")
            HashMap<String, String> avatarHashes = (HashMap<String, String>)ois.readObject();
            return avatarHashes;
        }
    };
}
