package org.lansavel.Chat.XMPP;

parcelable Roster;
