/*
 * Busy forwarding needs nothing beyond the base forward-to number and active flag, so it only
 * names its request type and narrows clone; equality and hashing come unchanged from
 * CallForwarding and Checkable.
 */
package org.lansavel.broadsoft.bean;

@SuppressWarnings("WeakerAccess")
public class CallForwardingBusy extends CallForwarding  implements ModifyRequest {

    /**
     * Same as the no-argument constructor: inactive with a null number.
     */
    public static CallForwardingBusy newDisable() {
        return new CallForwardingBusy();
    }

    public static CallForwardingBusy newEnable(String forwardToPhoneNumber) {
        return new CallForwardingBusy(true, forwardToPhoneNumber);
    }


    public CallForwardingBusy() {}


    public CallForwardingBusy(boolean isActive, String forwardToPhoneNumber) {
        super(isActive, forwardToPhoneNumber);
    }


    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.CALL_FORWARDING_BUSY;
    }


    @Override
    public CallForwardingBusy clone() {
        return (CallForwardingBusy) super.clone();
    }
	
	
	@Override
	public String toString() {
		return "CallForwardingBusy []+" + super.toString();
	}
}
