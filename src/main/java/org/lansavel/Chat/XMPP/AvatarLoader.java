/*
 * Keeps avatars of the own account and of contacts in step with the server by tracking hashes of
 * avatar images per bare-JID key, persisted through XMPPStorage. Incoming presences announce
 * hashes; a changed hash triggers a vCard request, and the vCard listener decodes, scales and
 * stores the image, then tells XMPPController. Uploading the own avatar works in two steps:
 * setOwnAvatar keeps compressed bytes in ownAvatarBytes and requests the own vCard, and the reply
 * is written back with those bytes. Every outgoing presence gets the update element, carrying
 * ownPhotoHash only while it is known and no own resource without hash support is online.
 */
package org.lansavel.Chat.XMPP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class AvatarLoader {
    /**
     * Side length in pixels of stored avatars, 43 density-independent pixels; for example density
     * 2.0 gives Math.round(86.0) = 86.
     */
    private final int    AVATAR_SIZE;
    private XMPPController xmppController;
    private XMPPStorage    storage;

    private String         ownJidKey;
    /**
     * Pending upload set by setOwnAvatar and cleared after a successful save; while non-null, the
     * own vCard reply is saved instead of displayed. An empty array means removing the avatar.
     */
    private byte[]         ownAvatarBytes;
    /**
     * Last known avatar hash per JID key, mirrored to storage on every change; an empty string
     * means the contact has no avatar.
     */
    private HashMap<String, String> avatarHashes = new HashMap<String, String>();

    /**
     * Hash put into outgoing presences; null makes them carry an update element without a photo
     * value.
     */
    private String ownPhotoHash;

    public AvatarLoader(XMPPController xmppController, Context context) {
        this.xmppController = xmppController;
        storage             = new XMPPStorage(context);

        ownJidKey           = null;

        float density = context.getResources().getDisplayMetrics().density;
        AVATAR_SIZE   = Math.round(43f * density);

        reset(xmppController.getOwnJid());
    }

    /**
     * The pending upload is dropped only when the account changes, so a reset of the same account
     * keeps it. Hashes are always reloaded from storage.
     */
    public void reset(String ownJid) {
        String jidKey = XMPPController.getJidKey(ownJid);

        if (jidKey == null ? ownJidKey != null : ! jidKey.equals(ownJidKey)) {
            ownJidKey       = jidKey;
            ownAvatarBytes  = null;
        }
        
        avatarHashes.clear();
        HashMap<String, String> hashes = storage.loadAvatarHashes();
        if (hashes != null) {
            avatarHashes.putAll(hashes);
        }
        
        resetOwnHash("reset", null);
    }
    
    private void resetOwnHash(String reason, String hashFromServer) {
        XMPPConnectionMode myConnection = xmppController.getMyConnection();
        String             ownJid       = xmppController.getOwnJid();
        
        Log.v("XMPP", String.format("AvatarLoader.resetOwnHash: reason=%s, ownJid=%s, connection=%s, hashFromServer=%s", reason, ownJid, myConnection.name(), hashFromServer));

        // Cleared before asking the server, so presences sent until the own vCard arrives
        // advertise no hash.
        ownPhotoHash = null;        // wait for server
        if (myConnection == XMPPConnectionMode.online) {
            xmppController.setMyPresence(null);     // resend presence
            loadAvatarAsync(ownJid, hashFromServer);
        }
    }

    private String getAvatarHash(String jid) {
        String jidKey  = XMPPController.getJidKey(jid);
        return avatarHashes.get(jidKey);
    }
    
    /**
     * Loads only when a hash was announced and it differs from the stored one after normalizing;
     * an empty hash with nothing stored loads nothing. For example stored "ab12" and announced "
     * AB12 " give "ab12" both ways, so no load.
     */
    private boolean shouldLoadAvatar(String jid, String avatarHash) {
        String oldAvatarHash = getAvatarHash(jid);
        String newAvatarHash = normalizeHash(avatarHash);
        return newAvatarHash  != null &&
              (oldAvatarHash == null ? ! newAvatarHash.equals("")
                                     : ! oldAvatarHash.equals(newAvatarHash));
    }

    private String normalizeHash(String avatarHash) {
        if (avatarHash != null) {
            return avatarHash.replaceAll("\\s+", "").toLowerCase();   // remove all whitespace and convert to lowercase
        }
        
        return avatarHash;
    }

    /**
     * Persists the whole map after each change; for the own account it also updates the advertised
     * hash, which setOwnPhotoHash may suppress.
     */
    private void setAvatarHash(String jid, String avatarHash) {
        String jidKey = XMPPController.getJidKey(jid);
        
        if (jidKey.equals(ownJidKey)) {
            setOwnPhotoHash(avatarHash);
        }

        if (avatarHash == null) {
            avatarHashes.remove(jidKey);
        } else {
            avatarHashes.put(jidKey, avatarHash);
        }

        storage.saveAvatarHashes(avatarHashes);
    }

    private String setAvatarHash(String jid, byte[] avatar) {
        String avatarHash = getAvatarHash(avatar);

        this.setAvatarHash(jid, avatarHash);

        return avatarHash;
    }

    /**
     * Null bytes yield null, so the stored entry is removed; empty bytes yield "" for no avatar;
     * otherwise the 40-character lowercase hex SHA-1. If SHA-1 is unavailable the result stays "".
     */
    private String getAvatarHash(byte[] avatar) {
        String avatarHash;

        if (avatar == null) {
            avatarHash = null;
        }
        else if (avatar.length == 0) {
            avatarHash = "";
        }
        else {
            avatarHash = "";

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.reset();
                digest.update(avatar);
                byte[] hash = digest.digest();

                StringBuilder hex = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                    hex.append(String.format("%02x", b));
                }

                avatarHash = hex.toString();
            }
            catch (NoSuchAlgorithmException ex) {
            }
        }

        return avatarHash;
    }
    
    /**
     * The same three listener objects are removed in unregisterListener, so both must be given the
     * same connection.
     */
    public void registerListener(XMPPConnection connection) {
        connection.addPacketListener         (interceptAvatarUpdatesFromPresencePackets, new PacketTypeFilter(Presence.class));
        connection.addPacketListener         (interceptAvatarUpdatesFromVcard,           new PacketTypeFilter(VCard.class));
        connection.addPacketInterceptor      (interceptOutgoingPresencePackets,          new PacketTypeFilter(Presence.class));
    }

    public void unregisterListener(XMPPConnection connection) {
        connection.removePacketListener      (interceptAvatarUpdatesFromPresencePackets);
        connection.removePacketListener      (interceptAvatarUpdatesFromVcard);
        connection.removePacketInterceptor   (interceptOutgoingPresencePackets);
    }

    /**
     * Requests the vCard of the bare address; an empty address is skipped. The hash is only
     * logged.
     */
    private void loadAvatarAsync(String jid, final String hashFromServer) {
        String bareAddress = StringUtils.parseBareAddress(jid);
        
        if (! ChatUtils.isNullOrEmpty(bareAddress)) {
            Log.v("XMPP", String.format("AvatarLoader.loadAvatarAsync: requesting:%s jid=%s, hashFromServer=%s",  ownMark(bareAddress), bareAddress, hashFromServer));

            new ChatUtils.Runner<String>() {
                @Override
                public void execute(String bareAddress) {
                    xmppController.getAvatar(bareAddress);
                }
            }.execute(bareAddress);
        }
    }
    
    /**
     * The hash is stored before decoding, so undecodable bytes still record their hash while
     * decodeByteArray yields a null bitmap.
     */
    private void updateAvatar(String jid, byte[] avatar, String from) {
        String hash = setAvatarHash(jid, avatar);
        Log.v("XMPP", String.format("AvatarLoader.updateAvatar: received: reason=%s,%s jid=%s, hash=%s",  from, ownMark(jid), jid, hash));

        Bitmap avatarBitmap = (avatar == null || avatar.length <= 0) ? null : BitmapFactory.decodeByteArray (avatar, 0, avatar.length);
        updateAvatar(jid, avatarBitmap);
    }

    /**
     * A null bitmap is passed on to storage as is; otherwise it is scaled to AVATAR_SIZE square
     * before saving and notifying the controller.
     */
    private void updateAvatar(String jid, Bitmap avatar) {
        if (avatar != null) {
            avatar = Bitmap.createScaledBitmap(avatar, AVATAR_SIZE, AVATAR_SIZE, true);
        }
        
        storage.saveAvatar(jid, avatar);
        xmppController.updateAvatar(jid);
    }

    private boolean isOwnJid(String jid) {
        return XMPPController.getJidKey(jid).equals(ownJidKey);
    }

    private String ownMark(String jid) {
        return (isOwnJid(jid)) ?  " own" : "";
    }

    /**
     * Own resources seen available, and among them those whose presence lacked the update element;
     * only own-JID presences reach these sets.
     */
    private HashSet<String> multipleResourcesOnline = new HashSet<String>();
    private HashSet<String> nonConformingResourcesOnline = new HashSet<String>();
    
    /**
     * Presence types other than available and unavailable leave both sets unchanged. When the last
     * resource without hash support leaves and the own hash is unknown, the hash is fetched again.
     */
    private void updateMultipleResources(String resource, Presence.Type type, boolean nonConforming) {
        int multipleResourcesOnlineCount    = multipleResourcesOnline.size();
        int nonConformingResourcesOnlineCount = nonConformingResourcesOnline.size();

        switch (type) {
        case available: 
            multipleResourcesOnline.add(resource);
            if (nonConforming) {
                nonConformingResourcesOnline.add(resource);
                ownPhotoHash = null;                   // a resource without photo hash support came online
            }
            break;
        case unavailable:
            multipleResourcesOnline.remove(resource);
            if (nonConforming) {
                nonConformingResourcesOnline.remove(resource);
                if (nonConformingResourcesOnline.size() == 0 && ownPhotoHash == null) {
                        resetOwnHash("updateMultipleResources", null);
                }
            }
            break;
        }
        
        // Logs only when either set actually grew or shrank, so repeated presences from a known
        // resource stay silent.
        if (multipleResourcesOnline.size() != multipleResourcesOnlineCount || nonConformingResourcesOnline.size() != nonConformingResourcesOnlineCount) {
            Log.w("XMPP", String.format("AvatarLoader.updateMultipleResources: resource=%s, type=%s, multipleResourcesOnline(%d)=%s, nonConforming(%d)=%s", resource, type.name(), multipleResourcesOnline.size(), multipleResourcesOnline.toString(), nonConformingResourcesOnline.size(), nonConformingResourcesOnline.toString()));
        }
    }

    private void setOwnPhotoHash(String hash) {
        int nonConfomingResources = nonConformingResourcesOnline.size();
        // While any own resource without hash support is online, no hash is advertised even after
        // a fresh one is known.
        ownPhotoHash = (nonConfomingResources > 0) ? null : hash;
    }
    
    /**
     * The local avatar is updated at once; ownAvatarBytes must be set before the vCard request,
     * since the reply handler checks it to decide to save. A null bitmap compresses to an empty
     * array, which removes the avatar on the server.
     */
    public void setOwnAvatar(Bitmap avatar) {
        Bitmap squareAvatar = cropToSquare(avatar);
        
        String ownJid = xmppController.getOwnJid();
        updateAvatar(ownJid, squareAvatar);         // update local avatar

        ownAvatarBytes = compressAvatar(squareAvatar);

        loadAvatarAsync(ownJid, null);
    }
    
    /**
     * Cuts a centered square; for example 200x100 gives size 100 taken from x 50, y 0.
     */
    private static Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap != null) {
            int width  = bitmap.getWidth();
            int height = bitmap.getHeight();
            int size   = Math.min(width, height);
            
            bitmap = Bitmap.createBitmap(bitmap, (width - size)/2, (height - size)/2, size, size);
        }
        
        return bitmap;
    }

    /**
     * Lowers JPEG quality in steps of 5 from 90 to 60 at 96 px, then shrinks by 8 px down to 32 px
     * at quality 60, stopping once the result is at most 8192 bytes. At most 15 encodings run;
     * after 32 px at quality 60 the loop breaks and returns that result even if it is larger.
     */
    private static byte[] compressAvatar(Bitmap bitmap) {
        final int MAX_AVATAR_SIZE = 8 * 1024;   // 8kb
        
        byte[] avatar = new byte[0];

        if (bitmap != null) {
            int avatarSize    = 96;
            int avatarSizeMin = 32;
            int quality       = 90;
            int qualityMin    = 60;

            int currentSize;
            // Starts 5 above the target so the first pass lowers it to 90 and encodes.
            int currentQuality = quality + 5;

            // lower the quality first, then shrink the image at minimum quality
            do {
                if (currentQuality > qualityMin) {
                    currentQuality -= 5;
                } else if (avatarSize > avatarSizeMin) {
                    avatarSize -= 8;
                }
                else
                {
                    break;
                }

                avatar = getJpegBytes(bitmap, avatarSize, currentQuality);

                currentSize = avatar.length;
            }
            while (currentSize > MAX_AVATAR_SIZE);
        }

        return avatar;
    }

    private static byte[] getJpegBytes(Bitmap bitmap, int imageSize, int quality) {
        byte[] result;

        if (bitmap == null) {
            result = null;
        }
        else {
            bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);

            result = jpeg.toByteArray();
        }

        return result;
    }

    /**
     * Presences from the own JID first update resource tracking, with a missing update element
     * marking the resource as lacking hash support. A changed own hash triggers a fresh fetch of
     * the own vCard; for contacts an empty hash clears the avatar without a request and any other
     * changed hash fetches their vCard.
     */
    private PacketListener interceptAvatarUpdatesFromPresencePackets = new PacketListener() {
        public void processPacket(Packet packet) {
            // FROM: avatar update, no photohash = update to no avatar, modified photohash 
            Presence presence = (packet instanceof Presence) ? (Presence) packet : null;
            if (presence != null) {
                String jid = presence.getFrom();
                if (! ChatUtils.isNullOrEmpty(jid)) {
                    DefaultPacketExtension avatarPresence = (DefaultPacketExtension) presence.getExtension("vcard-temp:x:update");
                    
                    // multipleResources
                    String resource = null;
                    boolean isOwnJid = isOwnJid(jid);
                    if (isOwnJid) {
                        resource = StringUtils.parseResource(jid);
                        Presence.Type type = presence.getType();
                        boolean nonConformingPresence = avatarPresence == null;
                        updateMultipleResources(resource, type, nonConformingPresence);
                    }
                    
                    if (avatarPresence != null) {
                        String hashFromServer = avatarPresence.getValue("photo");
    
                        if (shouldLoadAvatar(jid, hashFromServer)) {
                            if (isOwnJid) {
                                resetOwnHash("presenece, resource=" + resource, hashFromServer);
                            }
                            else {
                                if ("".equals(hashFromServer)) {
                                    updateAvatar(jid, new byte[0], "presence");
                                }
                                else {
                                    loadAvatarAsync(jid, hashFromServer);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    private PacketListener interceptAvatarUpdatesFromVcard = new PacketListener() {
        public void processPacket(Packet packet) {
            // Own vCard replies without a from attribute are taken as the own JID. With an upload
            // pending, the own vCard is saved instead of displayed.
            VCard vcard = (packet instanceof VCard) ? (VCard) packet : null;

            if (vcard != null) {
                String jid = vcard.getFrom();
                // The answer to the own vCard request comes without a from attribute.
                if (ChatUtils.isNullOrEmpty(jid)) {
                    jid = xmppController.getOwnJid();
                }
                if (! ChatUtils.isNullOrEmpty(jid)) {
                    if (ownAvatarBytes != null && isOwnJid(jid)) {
                        saveVcard(vcard);
                    }
                    else {
                        byte[] avatarBytes = vcard.getAvatar();
                        updateAvatar(jid, avatarBytes, "vcard");
                    }
                }
            }
        }

        // Puts the pending bytes into the fetched vCard and saves it, with an empty array saved as
        // no avatar. Only on success is the local hash updated and the pending bytes cleared;
        // after a failed save they stay pending for the next own vCard reply.
        private void saveVcard(VCard vcard) {
            if (ownAvatarBytes != null) {
                Log.v("XMPP", String.format("AvatarLoader.saveVcard: avatarSize=%d",  ownAvatarBytes.length));

                vcard.setAvatar(ownAvatarBytes.length == 0 ? null : ownAvatarBytes, "image/jpeg");
                if (xmppController.saveVcard(vcard)) {
                    // update local avatar and hash
                    updateAvatar(xmppController.getOwnJid(), ownAvatarBytes, "saveVcard");

                    ownAvatarBytes = null;

                    // resend presence with the new photo hash
                    xmppController.setMyPresence(null);
                }
            }
        }
    };
    
    /**
     * Adds the update element to every outgoing presence; the photo value goes in only when
     * ownPhotoHash is non-null.
     */
    private PacketInterceptor interceptOutgoingPresencePackets = new PacketInterceptor() {
        public void interceptPacket(Packet packet) {
            Presence presence = (packet instanceof Presence) ? (Presence) packet : null;
            if (presence != null) {
                DefaultPacketExtension photo = null;

                photo = new DefaultPacketExtension("x", "vcard-temp:x:update");

                if (ownPhotoHash != null) {
                    photo.setValue("photo", ownPhotoHash);
                }

                presence.addExtension(photo);
            }
        }
    };
}
