/*
 * Builds the third-party voice mail support get command for one user by passing the 13mp16 raw
 * template id to the inherited buildSpecificCommand.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

public class UserThirdPartyVoiceMailSupportGetRequest13mp16 extends OCICommand {
	public UserThirdPartyVoiceMailSupportGetRequest13mp16(final String userId) {
		super(userId);
	}

	@Override
	public String build() {
		return buildSpecificCommand(R.raw.user_third_party_voice_mail_support_get_request_13_mp_16);
	}
}
