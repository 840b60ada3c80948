/*
 * Calling-line-ID delivery blocking is only an on/off setting, so it reuses Checkable's flag,
 * equality and hashing and just names the CALLING_LINE_ID_DELIVERY_BLOCKING request type.
 */
package org.lansavel.broadsoft.bean;

@SuppressWarnings("WeakerAccess")
public class CallingLineIDDeliveryBlocking extends Checkable implements ModifyRequest {

	/**
	 * The public no-argument form below is the same as passing false here.
	 */
	public CallingLineIDDeliveryBlocking(boolean isActive) {
		super(isActive);
	}
	
	public CallingLineIDDeliveryBlocking() {
		super(false);
	}

	
    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.CALLING_LINE_ID_DELIVERY_BLOCKING;
    }


    @Override
    public CallingLineIDDeliveryBlocking clone() {
        return (CallingLineIDDeliveryBlocking) super.clone();
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The text form carries only the class name; the active flag does not appear in it.
        builder.append("CallingLineIDDeliveryBlocking []");
        return builder.toString();
    }
}
