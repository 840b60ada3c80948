/*
 * Simultaneous ring holds the inherited active flag, an incoming-calls flag and a list of numbers
 * to ring together, and reports the SIMULTANEOUS_RING_PERSONAL request type. The factories build
 * disabled and enabled requests. Equality and hashing read the list through its getter, so a
 * missing list acts as an empty one.
 */
package org.lansavel.broadsoft.bean;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SimultaneousRingPersonal extends Checkable implements ModifyRequest {

    /**
     * Disabling keeps the incoming-calls choice but leaves the list null until the getter creates
     * it.
     */
    public static SimultaneousRingPersonal newDisable(boolean incomingCalls) {
        return new SimultaneousRingPersonal(incomingCalls);
    }

    public static SimultaneousRingPersonal newEnable(boolean incomingCalls, List<String> simRingPhoneNumbers) {
        return new SimultaneousRingPersonal(incomingCalls, true, simRingPhoneNumbers);
    }


	public SimultaneousRingPersonal() {
		super(false);
	}


    /**
     * The list is stored by reference, so later changes by the caller show up here and in
     * equality.
     */
    public SimultaneousRingPersonal(boolean incomingCalls, boolean isActive, List<String> simRingPhoneNumbers) {
		super(isActive);
        mSimRingPhoneNumbers = simRingPhoneNumbers;
        mIncomingCalls = incomingCalls;
	}


    private SimultaneousRingPersonal(boolean incomingCalls) {
        super(false);
        mIncomingCalls = incomingCalls;
    }


    protected List<String> mSimRingPhoneNumbers;
    protected boolean mIncomingCalls;


    @Override
    public ModifyRequestType getRequestType() {
        return ModifyRequestType.SIMULTANEOUS_RING_PERSONAL;
    }


    /**
     * Lazily creates and stores an empty ArrayList, so the returned list can be added to directly;
     * this also happens when equals or hashCode runs.
     */
    public List<String> simRingPhoneNumbers() {
        if (mSimRingPhoneNumbers == null) {
            mSimRingPhoneNumbers = new ArrayList<>();
        }
        return mSimRingPhoneNumbers;
    }
	
	
	public void setIncomingCalls(boolean incomingCalls) {
		mIncomingCalls = incomingCalls;
	}
	
	
	public void setSimRingPhoneNumbers(
			List<String> simRingPhoneNumbers) {
		mSimRingPhoneNumbers = simRingPhoneNumbers;
	}
	

    public boolean incomingCalls() {
        return mIncomingCalls;
    }


    /**
     * Object.clone is shallow, so the clone shares the same list object with the original.
     */
    @Override
    public SimultaneousRingPersonal clone() {
        return (SimultaneousRingPersonal) super.clone();
    }
    

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (mIncomingCalls ? 1231 : 1237);
		// Through the getter, as in equals, so a null list hashes like an empty one.
		result = prime
				* result
				+ simRingPhoneNumbers().hashCode();
		return result;
	}


    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof SimultaneousRingPersonal))
			return false;
		SimultaneousRingPersonal other = (SimultaneousRingPersonal) obj;
		if (mIncomingCalls != other.mIncomingCalls)
			return false;
		// List equality compares elements in order, so the same numbers in a different order are
		// not equal.
		if (!simRingPhoneNumbers().equals(other.simRingPhoneNumbers()))
			return false;
		return true;
	}


	@Override
	public String toString() {
		// Prints the field directly, so a list the getter has not yet created shows as null.
		return "SimultaneousRingPersonal [mSimRingPhoneNumbers=" + mSimRingPhoneNumbers + ", mIncomingCalls="
				+ mIncomingCalls + "]+" + super.toString();
	}
}
