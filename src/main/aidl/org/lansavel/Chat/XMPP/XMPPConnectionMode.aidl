package org.lansavel.Chat.XMPP;

parcelable XMPPConnectionMode;
