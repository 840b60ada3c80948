package org.lansavel.Chat.XMPP;

parcelable XMPPSettings;
