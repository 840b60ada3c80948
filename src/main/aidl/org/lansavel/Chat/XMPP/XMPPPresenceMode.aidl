package org.lansavel.Chat.XMPP;

parcelable XMPPPresenceMode;
