/*
 * Callbacks for reading PBX settings: one per call-service setting, plus one each for the phone
 * directory list and the personal phone list. The nested enum names these ten services and defines
 * preset subsets of them.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.EnumSet;
import java.util.List;

import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;
import org.lansavel.broadsoft.parser.UserPersonalPhoneListListParser;
import org.lansavel.broadsoft.parser.UserPhoneDirectoryListParser;

public interface PbxGetListener extends ConnectedListener {
    public enum PbxService {
        DO_NOT_DISTURB, SIMULTANEOUS_RING_PERSONAL, CALLING_LINE_ID_DELIVERY_BLOCKING, REMOTE_OFFICE, CALL_FORWARDING_ALWAYS, CALL_FORWARDING_BUSY, CALL_FORWARDING_NO_ANSWER, THIRD_PARTY_VOICE_MAIL_SUPPORT, PHONE_DIRECTORY_GET_LIST, PERSONAL_PHONE_LIST_GET_LIST;

        /**
         * All ten services.
         */
        public final static EnumSet<PbxService> PBX_AND_CORPORATE_AND_PERSONAL = EnumSet
                .allOf(PbxService.class);

        /**
         * EnumSet.range follows declaration order, so this set holds the first nine services and
         * excludes only the personal phone list. Inserting or reordering constants changes every
         * range-based set.
         */
        public final static EnumSet<PbxService> PBX_AND_CORPORATE = EnumSet.range(DO_NOT_DISTURB,
                PHONE_DIRECTORY_GET_LIST);

        /**
         * The first eight services, which are the call-service settings, with both directory lists
         * left out.
         */
        public final static EnumSet<PbxService> PBX_ONLY = EnumSet.range(DO_NOT_DISTURB,
                THIRD_PARTY_VOICE_MAIL_SUPPORT);

        /**
         * The last two constants: the phone directory list and the personal phone list.
         */
        public final static EnumSet<PbxService> DIRECTORIES_ONLY = EnumSet.range(
                PHONE_DIRECTORY_GET_LIST, PERSONAL_PHONE_LIST_GET_LIST);

        /**
         * This name refers to the same set object as DIRECTORIES_ONLY, so the two can never
         * differ.
         */
        public final static EnumSet<PbxService> CORPORATE_AND_PERSONAL = DIRECTORIES_ONLY;

    };

    public void onDoNotDisturb(DoNotDisturb doNotDisturb);

    public void onSimultaneousRingPersonal(SimultaneousRingPersonal simultaneousRingPersonal);

    public void onCallingLineIDDeliveryBlocking(CallingLineIDDeliveryBlocking clidDeliveryBlocking);

    public void onRemoteOffice(RemoteOffice office);

    public void onCallForwardingAlways(CallForwardingAlways forwardingAlways);

    public void onCallForwardingBusy(CallForwardingBusy forwardingBusy);

    public void onCallForwardingNoAnswer(CallForwardingNoAnswer forwardingNoAnswer);

    public void onThirdPartyVoiceMailSupport(ThirdPartyVoiceMailSupport support);

    /**
     * Receives the parsed phone directory elements.
     */
    public void onPhoneDirectoryList(List<UserPhoneDirectoryListParser.Element> elementList);

    /**
     * Receives the parsed personal phone list entries.
     */
    public void onPersonalPhoneListList(List<UserPersonalPhoneListListParser.Entry> entryList);
}
