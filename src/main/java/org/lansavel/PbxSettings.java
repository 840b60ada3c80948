/*
 * Keeps one shared instance of each of eight PBX service setting beans in static fields, so every
 * caller of a getter works on the same object. Each getter builds a default bean with its
 * no-argument constructor the first time it finds its field null, and returns that same object
 * afterwards. Each setter replaces the stored bean outright. Getters and setters may be called in
 * any order; a setter given null makes the next matching getter build a fresh default bean.
 */
package org.lansavel;

import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;

public final class PbxSettings {

    private static final String NOT_INITIALIZED = "settings are not initialized";

    /**
     * Each field stays null until its getter or setter first assigns it, so code reading a field
     * directly cannot assume it is set.
     */
    private static CallForwardingAlways mCallForwardingAlways; 

    private static CallForwardingBusy mCallForwardingBusy; 

    private static CallForwardingNoAnswer mCallForwardingNoAnswer; 

    private static DoNotDisturb mDoNotDisturb;

    private static CallingLineIDDeliveryBlocking mCallingLineIdDeliveryBlocking;

    private static SimultaneousRingPersonal mSimultaneousRingPersonal;

    private static ThirdPartyVoiceMailSupport mThirdPartyVoiceMailSupport;

    
    private static RemoteOffice mRemoteOffice;

    private PbxSettings() {
        // prevent this class for creating
    }

    /**
     * Builds the bean on first call; later calls return the same object, so a change made through
     * one caller's reference is seen by all. Example: get, change a value on the result, get
     * again, and the second call returns the changed object.
     */
    public static CallForwardingAlways getCallForwardingAlways() {
        if (mCallForwardingAlways == null) {
            mCallForwardingAlways = new CallForwardingAlways();
        }
        return mCallForwardingAlways;
    }

    public static CallForwardingBusy getCallForwardingBusy() {
        if (mCallForwardingBusy == null) {
            mCallForwardingBusy = new CallForwardingBusy();
        }
        return mCallForwardingBusy;
    }

    public static CallForwardingNoAnswer getCallForwardingNoAnswer() {
        if (mCallForwardingNoAnswer == null) {
            mCallForwardingNoAnswer = new CallForwardingNoAnswer();
        }
        return mCallForwardingNoAnswer;
    }

    /**
     * Follows the same create-once pattern, so the first read yields a default bean rather than
     * null.
     */
    public static DoNotDisturb getDoNotDisturb() {
        if (mDoNotDisturb == null) {
            mDoNotDisturb = new DoNotDisturb();
        }
        return mDoNotDisturb;
    }

    public static CallingLineIDDeliveryBlocking getCallingLineIDDeliveryBlocking() {
        if (mCallingLineIdDeliveryBlocking == null) {
            mCallingLineIdDeliveryBlocking = new CallingLineIDDeliveryBlocking();
        }
        return mCallingLineIdDeliveryBlocking;
    }

    public static SimultaneousRingPersonal getSimultaneousRingPersonal() {
        if (mSimultaneousRingPersonal == null) {
            mSimultaneousRingPersonal = new SimultaneousRingPersonal();
        }
        return mSimultaneousRingPersonal;
    }

    public static ThirdPartyVoiceMailSupport getThirdPartyVoiceMailSupport() {
        if (mThirdPartyVoiceMailSupport == null) {
            mThirdPartyVoiceMailSupport = new ThirdPartyVoiceMailSupport();
        }
        return mThirdPartyVoiceMailSupport;
    }

    public static RemoteOffice getRemoteOffice() {
        if (mRemoteOffice == null) {
            mRemoteOffice = new RemoteOffice();
        }
        return mRemoteOffice;
    }

    /**
     * Replaces the shared bean; anyone still holding the object from an earlier get keeps that old
     * instance, which no longer matches what getCallForwardingAlways returns.
     */
    public static void setCallForwardingAlways(CallForwardingAlways callForwardingAlways) {
        mCallForwardingAlways = callForwardingAlways;
    }

    public static void setCallForwardingBusy(CallForwardingBusy callForwardingBusy) {
        mCallForwardingBusy = callForwardingBusy;
    }

    public static void setCallForwardingNoAnswer(CallForwardingNoAnswer callForwardingNoAnswer) {
        mCallForwardingNoAnswer = callForwardingNoAnswer;
    }

    public static void setDoNotDisturb(DoNotDisturb doNotDisturb) {
        mDoNotDisturb = doNotDisturb;
    }

    public static void setCallingLineIDDeliveryBlocking(CallingLineIDDeliveryBlocking callingLineIDDeliveryBlocking) {
        mCallingLineIdDeliveryBlocking = callingLineIDDeliveryBlocking;
    }

    public static void setSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal) {
        mSimultaneousRingPersonal = simultaneousRingPersonal;
    }

    public static void setThirdPartyVoiceMailSupport(ThirdPartyVoiceMailSupport thirdPartyVoiceMailSupport) {
        mThirdPartyVoiceMailSupport = thirdPartyVoiceMailSupport;
    }

    /**
     * No copy is taken: the passed object itself becomes the shared one, so later edits by the
     * caller show up through getRemoteOffice.
     */
    public static void setRemoteOffice(RemoteOffice remoteOffice) {
        mRemoteOffice = remoteOffice;
    }

}
