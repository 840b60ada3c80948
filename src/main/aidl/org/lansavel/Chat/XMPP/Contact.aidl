package org.lansavel.Chat.XMPP;

parcelable Contact;
