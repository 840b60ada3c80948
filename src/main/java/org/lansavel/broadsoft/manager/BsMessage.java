/*
 * Carries one event to observers: its message type and the service it concerns. Only the error
 * constructor sets a BSError, so getError returns null for every other message.
 */
package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.BSError;

public class BsMessage
{

	public enum MessageType {CONNECTED, ERROR, AUTHENTICATED, SUCCESS};
	public enum ServiceType {PBX_GET, PBX_MODIFY, PRESENCE, MCM};
	
	private final MessageType mMessageType;
	private final ServiceType mServiceType;

	private BSError mError;
	
	public BsMessage(MessageType messageType, ServiceType serviceType)
	{
		mMessageType = messageType;
		mServiceType = serviceType;
	}
	
	/**
	 * Forces the type to ERROR, so a message built here always has both the ERROR type and the
	 * error set.
	 */
	public BsMessage(BSError error, ServiceType serviceType)
	{
		mMessageType = MessageType.ERROR;
		mServiceType = serviceType;
		mError = error;
	}
	

	public MessageType getMessageType()
	{
		return mMessageType;
	}

	public ServiceType getServiceType()
	{
		return mServiceType;
	}
	public BSError getError()
	{
		return mError;
	}

	@Override
	public String toString()
	{
		return "BsMessage [mMessageType=" + mMessageType + ", mServiceType="
				+ mServiceType + ", mError=" + mError + "]";
	}
	

}
