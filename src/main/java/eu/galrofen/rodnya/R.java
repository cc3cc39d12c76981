package eu.galrofen.rodnya;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background=0x7f020004;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_brand=0x7f040000;
    public static int ic_launcher_foreground=0x7f040007;
    public static int ic_rodnya_notify=0x7f040008;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=0x7f080000;
    public static int ic_launcher_round=0x7f080001;
  }

  public static final class string {
    private string() {}
    public static int app_name=0x7f090001;
    public static int appearance=0x7f090002;
    public static int back=0x7f090003;
    public static int background_allow=0x7f090004;
    public static int background_bad=0x7f090005;
    public static int background_bad_hint=0x7f090006;
    public static int background_huawei=0x7f090007;
    public static int background_ok=0x7f090008;
    public static int background_ok_hint=0x7f090009;
    public static int background_title=0x7f09000a;
    public static int call=0x7f09000b;
    public static int call_active=0x7f09000c;
    public static int call_answer=0x7f09000d;
    public static int call_cancel=0x7f09000e;
    public static int call_decline=0x7f09000f;
    public static int call_ended=0x7f090010;
    public static int call_ended_busy=0x7f090011;
    public static int call_ended_cancelled=0x7f090012;
    public static int call_ended_declined=0x7f090013;
    public static int call_ended_duration=0x7f090014;
    public static int call_ended_lost=0x7f090015;
    public static int call_ended_noanswer=0x7f090016;
    public static int call_failed=0x7f090017;
    public static int call_hangup=0x7f090018;
    public static int call_incoming=0x7f090019;
    public static int call_incoming_log=0x7f09001a;
    public static int call_interrupted=0x7f09001b;
    public static int call_mic=0x7f09001c;
    public static int call_mic_on=0x7f09001d;
    public static int call_missed_in=0x7f09001e;
    public static int call_missed_out=0x7f09001f;
    public static int call_no_mic_banner=0x7f090020;
    public static int call_outgoing=0x7f090028;
    public static int call_reconnecting=0x7f090029;
    public static int call_speaker=0x7f09002a;
    public static int call_you_called=0x7f09002b;
    public static int cancel=0x7f09002c;
    public static int clear=0x7f09002d;
    public static int conn_offline=0x7f090030;
    public static int conn_ok=0x7f090031;
    public static int conn_relay=0x7f090032;
    public static int conn_revoked=0x7f090033;
    public static int conn_search=0x7f090034;
    public static int conn_whitelist=0x7f090035;
    public static int connect_button=0x7f090036;
    public static int connect_by_code=0x7f090037;
    public static int connect_error=0x7f090038;
    public static int connect_hint=0x7f090039;
    public static int connect_placeholder=0x7f09003a;
    public static int connect_progress=0x7f09003b;
    public static int connect_title=0x7f09003c;
    public static int crash_hint=0x7f09003d;
    public static int crash_title=0x7f09003e;
    public static int day_today=0x7f09003f;
    public static int day_yesterday=0x7f090040;
    public static int disconnect=0x7f090043;
    public static int disconnect_confirm_body=0x7f090044;
    public static int disconnect_confirm_title=0x7f090045;
    public static int disconnect_confirm_yes=0x7f090046;
    public static int empty_hint=0x7f090048;
    public static int empty_title=0x7f090049;
    public static int family_chat=0x7f09004a;
    public static int family_link=0x7f09004b;
    public static int game_title=0x7f09004c;
    public static int go=0x7f09004d;
    public static int group=0x7f09004e;
    public static int hide=0x7f09004f;
    public static int his_time=0x7f090050;
    public static int his_time_night=0x7f090051;
    public static int intro_tagline=0x7f090054;
    public static int lang_en=0x7f090056;
    public static int lang_ru=0x7f090057;
    public static int lang_system=0x7f090058;
    public static int language=0x7f090059;
    public static int media_expired=0x7f090093;
    public static int media_keep_hint=0x7f090094;
    public static int media_keep_title=0x7f090095;
    public static int message_hint=0x7f090096;
    public static int messages_via_server=0x7f090097;
    public static int next=0x7f090099;
    public static int nick_hint=0x7f09009a;
    public static int nick_latin_only=0x7f09009b;
    public static int nick_rule=0x7f09009c;
    public static int nick_title=0x7f09009d;
    public static int night_call_body=0x7f09009e;
    public static int night_call_title=0x7f09009f;
    public static int night_call_yes=0x7f0900a0;
    public static int no_messages=0x7f0900a1;
    public static int no_phone_needed=0x7f0900a2;
    public static int nothing_found=0x7f0900a4;
    public static int notif_channel_call=0x7f0900a5;
    public static int notif_channel_call_desc=0x7f0900a6;
    public static int notif_channel_link=0x7f0900a7;
    public static int notif_channel_link_desc=0x7f0900a8;
    public static int notif_channel_msg=0x7f0900a9;
    public static int notif_channel_msg_desc=0x7f0900aa;
    public static int notif_off_body=0x7f0900ab;
    public static int notif_off_fix=0x7f0900ac;
    public static int notif_off_title=0x7f0900ad;
    public static int now_time=0x7f0900ae;
    public static int ok=0x7f0900af;
    public static int online_now=0x7f0900b0;
    public static int photo_broken=0x7f0900b1;
    public static int photo_caption_hint=0x7f0900b2;
    public static int photo_close_hint=0x7f0900b3;
    public static int photo_failed_body=0x7f0900b4;
    public static int photo_failed_title=0x7f0900b5;
    public static int photo_preparing=0x7f0900b6;
    public static int photo_ready=0x7f0900b7;
    public static int photo_tap_to_load=0x7f0900b8;
    public static int preview_photo=0x7f0900b9;
    public static int preview_voice=0x7f0900ba;
    public static int profile=0x7f0900bb;
    public static int reason_check=0x7f0900be;
    public static int reason_emergency=0x7f0900bf;
    public static int reason_hello=0x7f0900c0;
    public static int reason_hint=0x7f0900c1;
    public static int reason_skip=0x7f0900c2;
    public static int reason_title=0x7f0900c3;
    public static int reason_urgent=0x7f0900c4;
    public static int relative=0x7f0900c5;
    public static int saver_hint=0x7f0900c6;
    public static int saver_mode=0x7f0900c7;
    public static int scroll_to_end=0x7f0900c8;
    public static int search_hint=0x7f0900c9;
    public static int seen_days=0x7f0900ca;
    public static int seen_hours=0x7f0900cb;
    public static int seen_minutes=0x7f0900cc;
    public static int send=0x7f0900ce;
    public static int show_stages=0x7f0900cf;
    public static int show_stages_hint=0x7f0900d0;
    public static int start=0x7f0900d1;
    public static int stuck_sending=0x7f0900d6;
    public static int tab_chats=0x7f0900d9;
    public static int tab_game=0x7f0900da;
    public static int tab_settings=0x7f0900db;
    public static int tap_invite_hint=0x7f0900dc;
    public static int theme_dark=0x7f0900de;
    public static int theme_light=0x7f0900df;
    public static int theme_system=0x7f0900e0;
    public static int troubleshoot=0x7f0900e3;
    public static int update_check=0x7f0900e4;
    public static int update_check_failed=0x7f0900e5;
    public static int update_checking=0x7f0900e6;
    public static int update_found=0x7f0900e7;
    public static int update_get=0x7f0900e8;
    public static int update_hint=0x7f0900e9;
    public static int update_installed=0x7f0900ea;
    public static int update_is_latest=0x7f0900eb;
    public static int update_later=0x7f0900ec;
    public static int update_section=0x7f0900ed;
    public static int update_title=0x7f0900ee;
    public static int voice_again=0x7f0900ef;
    public static int voice_check_title=0x7f0900f0;
    public static int voice_failed=0x7f0900f1;
    public static int voice_listen=0x7f0900f2;
    public static int voice_lost=0x7f0900f3;
    public static int voice_no_mic=0x7f0900f4;
    public static int voice_no_mic_hint=0x7f0900f5;
    public static int voice_play=0x7f0900f6;
    public static int voice_preview_title=0x7f0900f7;
    public static int voice_recording=0x7f0900f8;
    public static int voice_rerecord=0x7f0900f9;
    public static int voice_send=0x7f0900fa;
    public static int voice_stop=0x7f0900fb;
    public static int voice_too_short=0x7f0900fc;
    public static int weak_internet=0x7f0900fd;
    public static int will_send_later=0x7f0900fe;
    public static int you_are_in_family=0x7f0900ff;
    public static int you_prefix=0x7f090100;
  }

  public static final class style {
    private style() {}
    public static int Theme_Rodnya=0x7f0a000a;
  }

  public static final class xml {
    private xml() {}
    public static int locales_config=0x7f0c0000;
  }
}
