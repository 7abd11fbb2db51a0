package com.syvefen.readersphone;

public final class R {
  public static final class drawable {
    public static int ic_call = 0x7f040000;
    public static int ic_launcher_background = 0x7f040007;
    public static int ic_launcher_foreground = 0x7f040008;
    public static int ic_launcher_mono = 0x7f040009;
    public static int ic_qs_theme = 0x7f04000a;
    public static int wx_cloud = 0x7f040018;
    public static int wx_fog = 0x7f040019;
    public static int wx_partly = 0x7f04001a;
    public static int wx_rain = 0x7f04001b;
    public static int wx_snow = 0x7f04001c;
    public static int wx_sun = 0x7f04001d;
    public static int wx_thunder = 0x7f04001e;
    private drawable() {}
  }

  public static final class font {
    public static int selawik_light = 0x7f050000;
    public static int selawik_regular = 0x7f050001;
    public static int selawik_semibold = 0x7f050002;
    public static int selawik_semilight = 0x7f050003;
    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
    private mipmap() {}
  }

  public static final class string {
    public static int a11y_description = 0x7f0a0000;
    public static int a11y_label = 0x7f0a0001;
    public static int about_text = 0x7f0a0002;
    public static int action_cancel = 0x7f0a0003;
    public static int action_ok = 0x7f0a0004;
    public static int add_to_contacts = 0x7f0a0005;
    public static int align_center = 0x7f0a0006;
    public static int align_left = 0x7f0a0007;
    public static int app_name = 0x7f0a0009;
    public static int band_in_call = 0x7f0a000a;
    public static int band_return = 0x7f0a000b;
    public static int band_ringing = 0x7f0a000c;
    public static int banner_close = 0x7f0a000d;
    public static int banner_in_call = 0x7f0a000e;
    public static int banner_move = 0x7f0a000f;
    public static int call_answer = 0x7f0a0010;
    public static int call_busy = 0x7f0a0011;
    public static int call_choose_sim = 0x7f0a0012;
    public static int call_dialing = 0x7f0a0013;
    public static int call_ended = 0x7f0a0014;
    public static int call_hang_up = 0x7f0a0015;
    public static int call_hidden = 0x7f0a0016;
    public static int call_holding = 0x7f0a0017;
    public static int call_in_call = 0x7f0a0018;
    public static int call_keys = 0x7f0a0019;
    public static int call_keys_hide = 0x7f0a001a;
    public static int call_mic = 0x7f0a001b;
    public static int call_not_in_contacts = 0x7f0a001c;
    public static int call_off = 0x7f0a0024;
    public static int call_on = 0x7f0a0025;
    public static int call_record = 0x7f0a0026;
    public static int call_record_stop = 0x7f0a0027;
    public static int call_recording = 0x7f0a0028;
    public static int call_refuse = 0x7f0a0029;
    public static int call_resume = 0x7f0a002a;
    public static int call_ringing = 0x7f0a002b;
    public static int call_route_bluetooth = 0x7f0a002c;
    public static int call_route_earpiece = 0x7f0a002d;
    public static int call_route_headset = 0x7f0a002e;
    public static int call_sound = 0x7f0a002f;
    public static int call_speaker = 0x7f0a0030;
    public static int call_with = 0x7f0a0031;
    public static int channel_missed = 0x7f0a0032;
    public static int channel_ongoing = 0x7f0a0033;
    public static int channel_recording = 0x7f0a0034;
    public static int channel_ringing = 0x7f0a0035;
    public static int channel_transcribing = 0x7f0a0036;
    public static int contact_edit = 0x7f0a0039;
    public static int font_mono = 0x7f0a003d;
    public static int font_sans = 0x7f0a003e;
    public static int font_serif = 0x7f0a003f;
    public static int language_detect = 0x7f0a0042;
    public static int language_heard = 0x7f0a0043;
    public static int language_heard_setting = 0x7f0a0044;
    public static int log_erase = 0x7f0a0045;
    public static int log_incoming = 0x7f0a0046;
    public static int log_missed = 0x7f0a0047;
    public static int log_outgoing = 0x7f0a0048;
    public static int log_refused = 0x7f0a0049;
    public static int menu_theme = 0x7f0a004a;
    public static int missed_call_back = 0x7f0a004b;
    public static int missed_count = 0x7f0a004c;
    public static int missed_hidden = 0x7f0a004d;
    public static int missed_more = 0x7f0a004e;
    public static int missed_seen = 0x7f0a004f;
    public static int missed_title = 0x7f0a0050;
    public static int model_missing = 0x7f0a0051;
    public static int no_apps = 0x7f0a0053;
    public static int no_speech = 0x7f0a0054;
    public static int off = 0x7f0a0056;
    public static int on = 0x7f0a0057;
    public static int person_calls = 0x7f0a0058;
    public static int phone_allow = 0x7f0a0059;
    public static int phone_allow_overlay = 0x7f0a005a;
    public static int phone_call = 0x7f0a005b;
    public static int phone_erase = 0x7f0a005c;
    public static int phone_everyone = 0x7f0a005d;
    public static int phone_favourites = 0x7f0a005e;
    public static int phone_keypad = 0x7f0a005f;
    public static int phone_make_default = 0x7f0a0060;
    public static int phone_no_contacts = 0x7f0a0061;
    public static int phone_numbers = 0x7f0a0062;
    public static int phone_paste = 0x7f0a0063;
    public static int phone_people = 0x7f0a0064;
    public static int phone_recent = 0x7f0a0065;
    public static int phone_recents = 0x7f0a0066;
    public static int quality_high = 0x7f0a0067;
    public static int quality_normal = 0x7f0a0068;
    public static int reader_loading = 0x7f0a006b;
    public static int recent_none = 0x7f0a006c;
    public static int recorded_calls = 0x7f0a006d;
    public static int recorded_calls_title = 0x7f0a006e;
    public static int recording_again_lang = 0x7f0a006f;
    public static int recording_call = 0x7f0a0070;
    public static int recording_delete = 0x7f0a0071;
    public static int recording_failed = 0x7f0a0072;
    public static int recording_language = 0x7f0a0073;
    public static int recording_model = 0x7f0a0074;
    public static int recording_pause = 0x7f0a0075;
    public static int recording_play = 0x7f0a0076;
    public static int recording_retry = 0x7f0a0077;
    public static int recording_share = 0x7f0a0078;
    public static int recording_silent = 0x7f0a0079;
    public static int recording_title = 0x7f0a007a;
    public static int recording_transcribed = 0x7f0a007b;
    public static int recording_waiting = 0x7f0a007c;
    public static int recording_writing = 0x7f0a007d;
    public static int recordings_none = 0x7f0a007e;
    public static int search = 0x7f0a007f;
    public static int settings_about = 0x7f0a0081;
    public static int settings_align = 0x7f0a0082;
    public static int settings_font = 0x7f0a0083;
    public static int settings_haptics = 0x7f0a0084;
    public static int settings_language = 0x7f0a0085;
    public static int settings_privacy = 0x7f0a0086;
    public static int settings_quality = 0x7f0a0087;
    public static int settings_record = 0x7f0a0088;
    public static int settings_record_allow = 0x7f0a0089;
    public static int settings_record_allow_desc = 0x7f0a008a;
    public static int settings_record_consent = 0x7f0a008b;
    public static int settings_record_desc = 0x7f0a008c;
    public static int settings_text_size = 0x7f0a008d;
    public static int settings_theme = 0x7f0a008e;
    public static int settings_title = 0x7f0a008f;
    public static int size_large = 0x7f0a0090;
    public static int size_medium = 0x7f0a0091;
    public static int size_small = 0x7f0a0092;
    public static int theme_coquette = 0x7f0a009a;
    public static int theme_dark = 0x7f0a009b;
    public static int theme_lavande = 0x7f0a009c;
    public static int theme_light = 0x7f0a009d;
    public static int theme_militante = 0x7f0a009e;
    public static int theme_nature = 0x7f0a009f;
    public static int theme_nordique = 0x7f0a00a0;
    public static int theme_sauge = 0x7f0a00a1;
    public static int theme_system = 0x7f0a00a2;
    public static int theme_terracotta = 0x7f0a00a3;
    public static int theme_torride = 0x7f0a00a4;
    public static int transcribing_calls = 0x7f0a00a7;
    public static int when_day = 0x7f0a00a8;
    public static int when_today = 0x7f0a00a9;
    public static int when_yesterday = 0x7f0a00aa;
    public static int widget_phone = 0x7f0a00ab;
    private string() {}
  }

  public static final class style {
    public static int Theme_ReadersLauncher = 0x7f0b0008;
    private style() {}
  }

  public static final class xml {
    public static int accessibility_capture = 0x7f0d0000;
    private xml() {}
  }

  private R() {}
}
