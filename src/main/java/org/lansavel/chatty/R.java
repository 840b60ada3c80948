package org.lansavel.chatty;

public final class R
{
	public static final class array
	{
		public static final int country_codes = 2131165189;
		public static final int country_names = 2131165188;
		public static final int region_code = 2131165184;
		public static final int region_code_complex = 2131165186;
		public static final int region_prefix = 2131165185;
		public static final int region_prefix_complex = 2131165187;
	}
	public static final class drawable
	{
		public static final int avatar = 2130837504;
		public static final int emo_im_angel = 2130837522;
		public static final int emo_im_cool = 2130837523;
		public static final int emo_im_crying = 2130837524;
		public static final int emo_im_embarrassed = 2130837525;
		public static final int emo_im_foot_in_mouth = 2130837526;
		public static final int emo_im_happy = 2130837527;
		public static final int emo_im_kissing = 2130837528;
		public static final int emo_im_laughing = 2130837529;
		public static final int emo_im_lips_are_sealed = 2130837530;
		public static final int emo_im_money_mouth = 2130837531;
		public static final int emo_im_sad = 2130837532;
		public static final int emo_im_surprised = 2130837533;
		public static final int emo_im_tongue_sticking_out = 2130837534;
		public static final int emo_im_undecided = 2130837535;
		public static final int emo_im_winking = 2130837536;
		public static final int emo_im_wtf = 2130837537;
		public static final int emo_im_yelling = 2130837538;
		public static final int icon = 2130837583;
		public static final int mypic = 2130837592;
		public static final int mypres = 2130837593;
		public static final int notification = 2130837600;
		public static final int presence_away = 2130837601;
		public static final int presence_chat = 2130837602;
		public static final int presence_dnd = 2130837603;
		public static final int presence_invisible = 2130837604;
		public static final int presence_offline = 2130837605;
		public static final int presence_online = 2130837606;
		public static final int presence_xa = 2130837607;
	}
	public static final class string
	{
		public static final int activation_account_category = 2131230745;
		public static final int activation_activity_title = 2131230740;
		public static final int activation_auto_login_item = 2131230747;
		public static final int activation_auto_login_summary = 2131230748;
		public static final int activation_background_online_item = 2131230749;
		public static final int activation_background_online_summary = 2131230750;
		public static final int activation_category = 2131230741;
		public static final int activation_general_category = 2131230746;
		public static final int activation_key_dialog_title = 2131230744;
		public static final int activation_key_item = 2131230742;
		public static final int activation_key_summary = 2131230743;
		public static final int add_friend_dialog_account_title = 2131230768;
		public static final int add_friend_dialog_bad_address = 2131230770;
		public static final int add_friend_dialog_service_title = 2131230769;
		public static final int add_friend_dialog_title = 2131230767;
		public static final int application_title = 2131230721;
		public static final int application_version = 2131230722;
		public static final int buddy_context_menu_accept_invitation = 2131230763;
		public static final int buddy_context_menu_chat = 2131230762;
		public static final int buddy_context_menu_reject_invitation = 2131230764;
		public static final int buddy_context_remove = 2131230765;
		public static final int buddy_context_remove_verification = 2131230766;
		public static final int chat_menu_clear_history = 2131230734;
		public static final int chat_menu_friends_list = 2131230735;
		public static final int chat_send_button = 2131230736;
		public static final int chat_title = 2131230733;
		public static final int contact_view_menu_my_presence = 2131230732;
		public static final int contacts_view_empty_message = 2131230728;
		public static final int contacts_view_menu_add_friend = 2131230731;
		public static final int contacts_view_menu_my_picture = 2131230729;
		public static final int contacts_view_menu_search = 2131230730;
		public static final int contacts_view_own_status_hint = 2131230727;
		public static final int emoticons = 2131230720;
		public static final int main_activity_menu_about = 2131230725;
		public static final int main_activity_menu_settings = 2131230726;
		public static final int main_activity_title = 2131230723;
		public static final int main_activity_title_with_jid = 2131230724;
		public static final int mobile_number_dialog_country_title = 2131230760;
		public static final int mobile_number_dialog_phone_title = 2131230761;
		public static final int mobile_number_dialog_title = 2131230759;
		public static final int my_picture_dialog_album = 2131230774;
		public static final int my_picture_dialog_camera = 2131230773;
		public static final int my_picture_dialog_none = 2131230772;
		public static final int my_picture_dialog_title = 2131230771;
		public static final int notification_pending_messages_multiple_users = 2131230739;
		public static final int notification_pending_messages_single_user = 2131230738;
		public static final int notification_pending_messages_title = 2131230737;
		public static final int search_hint = 2131230776;
		public static final int search_title = 2131230775;
		public static final int server_details_dialog_bad_host = 2131230758;
		public static final int server_details_dialog_host_title = 2131230756;
		public static final int server_details_dialog_port_title = 2131230757;
		public static final int server_details_dialog_title = 2131230755;
		public static final int user_details_dialog_bad_username = 2131230754;
		public static final int user_details_dialog_password_title = 2131230753;
		public static final int user_details_dialog_title = 2131230751;
		public static final int user_details_dialog_username_title = 2131230752;
	}
	public static final class xml
	{
		public static final int activation_preferences = 2131034112;
		public static final int searchable = 2131034113;
	}
}
