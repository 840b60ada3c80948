package org.lansavel.Chat.XMPP;

parcelable XMPPChat.Message;
