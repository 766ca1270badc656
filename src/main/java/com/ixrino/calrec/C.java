/*
 * Holds the string keys under which preferences and usage statistics are stored, plus the default
 * values that go with them. Callers reach the constants through three nested groups, as the
 * calibration screen does with C.PrefKey.SHAKE_AMPLITUDE and C.DefValue.SHAKE_AMPLITUDE. Apart
 * from the debugMode flag, nothing here holds state that can change at run time.
 */
package com.ixrino.calrec;

public class C {

    /**
     * Mutable, process-wide flag that starts false; any code can flip it, and the change is seen
     * everywhere because it is static.
     */
    public static boolean debugMode = false;

    /**
     * Keys for statistics events, where each string value equals its constant name.
     */
    public class StatKey {

        public static final String FIRST_BUY_CLICK = "FIRST_BUY_CLICK";
        public static final String PURCHASE_TIME = "PURCHASE_TIME";

    }

    /**
     * The string value, not the constant name, identifies the stored entry, so renaming a constant
     * is harmless. Editing a string means values saved under the old string are no longer read
     * through that key.
     */
    public class PrefKey {

        public static final String FILTERED_NUMBERS = "FILTERED_NUMBERS";
        public static final String IS_PRO = "IS_PRO";
        public static final String PRICE_PRO = "PRICE_PRO";
        public static final String CALIBRATION = "CALIBRATION";
        public static final String ALWAYS_SHOW_LAST = "ALWAYS_SHOW_LAST";
        public static final String ENABLE_SHAKES = "ENABLE_SHAKES";
        public static final String RECORD_SOURCE = "RECORD_SOURCE";
        public static final String RECORD_FILTER = "RECORD_FILTER";
        public static final String RATING_ACCEPTED = "RATING_ACCEPTED";
        public static final String MAXIMIZE_CALL_VOLUME = "MAXIMIZE_CALL_VOLUME";
        /**
         * These three announcement keys carry the package prefix, unlike the other keys in this
         * group.
         */
        public static final String MAILREADER_ANNOUNCEMENT_SHOWED = "com.ixrino.calrec.MAILREADER_ANNOUNCEMENT_SHOWED";
        public static final String READER_LITE_ANNOUNCEMENT_SHOWED = "com.ixrino.calrec.READER_LITE_ANNOUNCEMENT_SHOWED";
        public static final String TOPSMS_ANNOUNCEMENT_SHOWED = "com.ixrino.calrec.TOPSMS_ANNOUNCEMENT_SHOWED";

        /**
         * The constant name and its stored string differ here, so look up by value and not by name
         * when you search stored data.
         */
        public static final String APP_START_RECURR_RATING = "RATING_APP_START_COUNT";
        public static final String APP_START_COUNT = "APP_START_COUNT";

        public static final String STATS_SENT = "STATS_SENT";
        public static final String STATS_CONVERSION_SENT = "STATS_CONVERSION_SENT";

        public static final String STATS_CALIBRATED_AMPLITUDE = "STATS_CALIBRATED_AMPLITUDE";
        public static final String STATS_AUDIOSOURCE = "STATS_AUDIOSOURCE";
        public static final String STATS_HARVEST_START_MILIS = "STATS_HARVEST_START_MILIS";
        public static final String STATS_CALIBRATIONS_SUCCESS_CT = "STATS_CALIBRATIONS_SUCCESS_CT";
        public static final String STATS_FILTER_SIZE = "STATS_FILTER_SIZE";

        public static final String STATS_REC_BTN_CLICKS = "STATS_REC_BTN_CLICKS";
        public static final String STATS_SHAKES_TO_RECORD_CT = "STATS_SHAKES_TO_RECORD_CT";

        public static final String STATS_IN_CALLS = "STATS_IN_CALLS";
        public static final String STATS_OUT_CALLS = "STATS_OUT_CALLS";
        public static final String STATS_AUDIONOTES = "STATS_AUDIONOTES";
        public static final String STATS_UPLINK_DOWNLINK_OK = "STATS_UPLINK_DOWNLINK_OK";
        public static final String TOUCH_TO_PLAY = "TOUCH_TO_PLAY";
        public static final String AUTO_ARCHIVE_DAYS = "AUTO_ARCHIVE_DAYS";

        // different TIPs to show
        public static final String LAST_TIP_SHOWED_MILIS = "LAST_TIP_SHOWED_MILIS";
        public static final String TIP_ON_UPDATE_SHOWED_BASE = "TIP_ON_UPDATE_SHOWED_BASE";
        public static final String SHOWED_TIP_REC_QUALITY = "SHOWED_TIP_REC_QUALITY";

        public static final String COMPATIBILITY_CHECK_TIMESTAMP = "COMPATIBILITY_CHECK_TIMESTAMP";

        public static final String LAST_ARCHIVING = "LAST_ARCHIVING";
        public static final String REC_BUTTON_X = "REC_BUTTON_X";
        public static final String REC_BUTTON_Y = "REC_BUTTON_Y";
        public static final String SHOW_RECORD_BUTTON = "SHOW_RECORD_BUTTON";
        public static final String PIN = "PIN";
        public static final String LAST_APP_RESUMED_MILIS = "LAST_APP_RESUMED_MILIS";
        public static final String APP_PIN_LOCKED = "APP_PIN_LOCKED";
        public static final String NUM_CPU_CORES = "NUM_CPU_CORES";
        public static final String LAST_REC_DELETE_MILIS = "LAST_REC_DELETE_MILIS";
        public static final String SHOW_TIP_MENU = "SHOW_TIP_MENU";
        public static final String INSTALL_TIME_MILIS = "INSTALL_TIME_MILIS";
        public static final String SHAKE_SENSITIVITY = "SHAKE_SENSITIVITY";
        public static final String SHAKE_AMPLITUDE = "SHAKE_AMPLITUDE";


        // welcome user
        public static final String FIRST_START_OVER = "FIRST_START";

        public static final String SETUP_FINISHED = "SETUP_FINISHED";
        public static final String PLAYER_FULLSCREEN = "PLAYER_FULLSCREEN";
        public static final String SHOW_TIP_AUDIO_NOTES = "SHOW_TIP_AUDIO_NOTES";
        public static final String FAILED_AUDIOSOURCE = "FAILED_AUDIOSOURCE";
        public static final String LAST_RECLIST_POSITION = "LAST_RECLIST_POSITION";
        public static final String ITEMS_AT_LIMIT_UPDATE = "ITEMS_AT_LIMIT_UPDATE";
        public static final String OLD_ARCHIVED_PROCESSED = "OLD_ARCHIVED_PROCESSED";
        public static final String LEGAL_ACCEPTED = "LEGAL_ACCEPTED";
        public static final String LAST_LIMIT_SHOWED_TIME = "LAST_LIMIT_SHOWED_TIME";
        public static final String LAST_UNLOCK_TIP_TIME = "LAST_UNLOCK_TIP_TIME";
        public static final String LAST_PRO_PURCHASED_STATE = "LAST_PRO_PURCHASED_STATE";
        public static final String LAST_UNLOCKED_STATE = "LAST_UNLOCKED_STATE";
        public static final String SHOW_RECORDING_MODE = "SHOW_RECORDING_MODE";
        public static final String RECORD_ALL = "RECORD_ALL";
    }

    /**
     * Defaults that pair with the keys above. Some share the key's name (SHAKE_AMPLITUDE,
     * RECORD_SOURCE) and others add a _DEFAULT suffix. Their types follow how each value is
     * stored, so the sensitivity default is the String "8" while the amplitude default is the
     * float 22.
     */
    public class DefValue {

        public static final boolean ALWAYS_SHOW_LAST_DEFAULT = false;
        public static final boolean ENABLE_SHAKES_DEFAULT = true;
        /**
         * CalibrationActivity writes this value back into the SHAKE_AMPLITUDE preference every
         * time it is created.
         */
        public static final float SHAKE_AMPLITUDE = 22f;
        public static final String SHAKE_SENSITIVITY_DEFAULT = "8";
        public static final int RECORD_SOURCE = 1;
        public static final int FAILED_AUDIOSOURCE = -1;
        public static final String FILTERED_NUMBERS_DEFAULT = "";
        public static final boolean MAXIMIZE_CALL_VOLUME_DEFAULT = false;
        public static final String SHOW_RECORDING_MODE_DEFAULT = "0";
        /**
         * 300000 ms is 5 minutes.
         */
        public static final long MIN_LIMIT_SHOW_PERIOD = 300000;
        public static final boolean FIRST_START_OVER_DEFAULT = false;

        /**
         * The product is computed in int arithmetic before widening to long: 14*24*3600*1000 =
         * 1,209,600,000, which fits under Integer.MAX_VALUE (2,147,483,647). A span of 25 days or
         * more (2,160,000,000) would wrap before widening unless a long literal is used.
         */
        public static final long COMPAT_CHECK_PERIOD = 14 * 24 * 3600 * 1000; // 14 days
        /**
         * 5*24*3600*1000 = 432,000,000 ms, held as an int.
         */
        public static final int STATS_USAGE_PERIOD_MILIS = 5 * 24 * 3600 * 1000; // 5 days
        public static final boolean RECORD_ALL = false;
        public static final boolean TOUCH_TO_PLAY = true;
        public static final boolean LEGAL_ACCEPTED_DEFAULT = false;
        /**
         * Kept as the String "0", the same form as the other string-typed defaults such as
         * SHOW_RECORDING_MODE_DEFAULT.
         */
        public static final String REC_POPUP_TOP_MARGIN_DEFAULT = "0";
        public static final boolean SHOW_RECORD_BUTTON = true;
        public static final boolean SERVICE_STOPPED_MANUALLY_DEFAULT = false;
    }
}
