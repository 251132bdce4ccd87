/*
 * Converts between epoch milliseconds or seconds, packed integer dates such as yyyyMMdd and
 * yyyyMMddHHmmss, and display strings, using the default time zone through Calendar. Packed forms
 * are built by zero-padding each field into a string and parsing it back, so numeric order matches
 * chronological order. Text output follows the device's 12- or 24-hour setting read through
 * App.getAppContext(). getAmPm decides whether an AM or PM suffix is added, and the s2 methods
 * multiply seconds by 1000l and delegate to the ms2 methods.
 */
package net.zalsarix.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zalsarix.awo.App;

/**
 * HTime: Helper for Time-Functions
 */


public class HTime {

    private static final String TAG = "HTime";

    /**
     * Whole seconds since the epoch, truncated by integer division.
     */
    public static int currentSeconds() {
        return Long.valueOf(System.currentTimeMillis() / 1000).intValue();
    }

    /**
     * Labels ms relative to the local calendar day of now and appends its time. The same day gives
     * textToday, the day before textYesterday and the day after textTomorrow. Earlier dates show
     * as weekday, day and month, and later ones as textInDays with {x} replaced by the day count.
     * An ms of 0 or less gives "-".
     */
    public static String ms2when(long ms, String textToday, String textTomorrow, String textYesterday, String textInDays, String textInWeeks) {
        String ret = "";
        if(ms > 0) {

            long now = System.currentTimeMillis();
            int nowYmd = ms2Ymd(now);
            String eventTime = "";
            eventTime += " " + ms2textHmAmPm(ms);
            if(nowYmd == ms2Ymd(ms)) {
                return textToday + eventTime;
            } else if(nowYmd == ms2Ymd(ms + (24 * 60 * 60 * 1000))) {
                return textYesterday + eventTime;
            } else if(nowYmd == ms2Ymd(ms - (24 * 60 * 60 * 1000))) {
                return textTomorrow + eventTime;
            }

            // calc day's until event
            long daysToEvent = (ms - now) / (24 * 60 * 60 * 1000) + 1;
            // The day count truncates toward zero and adds one. An event 2.5 days ahead gives 2 +
            // 1 = 3, and one 1.5 days back gives -1 + 1 = 0, so past dates before yesterday take
            // this date-only branch.
            if(daysToEvent <= 0) {
                return ms2textDm(ms) + eventTime;
            }

            ret = "" + textInDays.replace("{x}", daysToEvent + "");
            return ret + eventTime;

        } else {
            ret = "-";
        }
        return ret;
    }




    /**
     * Reads hhmm as hours times 100 plus minutes: 1430 gives hour 14, minute 30, 52200 seconds and
     * 52,200,000 ms after midnight. Even 2359 yields only 86,340,000, which fits in int
     * arithmetic.
     */
    public static long hhmm2ms(int hhmm) {
        int hour = hhmm / 100;
        int minute = hhmm - (100 * hour);
        int seconds = (hour * 60 * 60) + (minute * 60);
        return seconds * 1000;
    }

    /**
     * Zero-pads both parts to two digits, so 905 becomes "09:05".
     */
    public static String hhmm2Text(int hhmm) {
        int hour = hhmm / 100;
        int minute = hhmm - (100 * hour);
        return "" + ((hour > 9) ? hour : "0" +hour) + ":" +((minute > 9) ? minute : "0" + minute);
    }

    /**
     * Calendar months start at 0, hence the +1. Month 3 and day 5 append "0305" after the year,
     * and the whole digit string is parsed as one int.
     */
    public static int ms2Ymd(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String ymd =  "" + calendar.get(Calendar.YEAR) + ((month > 9) ? month : "0" + month) + ((day > 9) ? day : "0" + day);
        return Integer.parseInt(ymd);
    }
    public static int ms2Ymd() {
        return ms2Ymd(System.currentTimeMillis());
    }

    /**
     * The same packing extended with hour, minute and second gives fourteen digits for a
     * four-digit year, so the result needs a long.
     */
    public static long ms2YmdHis(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        String ymd =  "" + calendar.get(Calendar.YEAR)
                + ((month > 9) ? month : "0" + month)
                + ((day > 9) ? day : "0" + day)
                + ((hour > 9) ? hour : "0" + hour)
                + ((minute > 9) ? minute : "0" + minute)
                + ((seconds > 9) ? seconds : "0" + seconds);
        return Long.parseLong(ymd);
    }
    public static long ms2YmdHis() {
        return ms2YmdHis(System.currentTimeMillis());
    }
    /**
     * Twelve-digit variant of ms2YmdHis without seconds.
     */
    public static long ms2YmdHi(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String ymd =  "" + calendar.get(Calendar.YEAR)
                + ((month > 9) ? month : "0" + month)
                + ((day > 9) ? day : "0" + day)
                + ((hour > 9) ? hour : "0" + hour)
                + ((minute > 9) ? minute : "0" + minute);
        return Long.parseLong(ymd);
    }
    public static long ms2YmdHi() {
        return ms2YmdHi(System.currentTimeMillis());
    }

    /**
     * Dotted date and colon time, with every field padded to two digits. In 12-hour mode the hour
     * comes from Calendar.HOUR with 0 shown as 12, and the AM or PM suffix is appended, so
     * 13:07:09 shows as 01:07:09 PM.
     */
    public static String ms2YmdHisText(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);

        String amPm = getAmPm(ms);

        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(("".equals(amPm)) ? Calendar.HOUR_OF_DAY : Calendar.HOUR); // HOUR: Field number for get and set indicating the hour of the morning or afternoon.
        if(!"".equals(amPm) && hour == 0) {
            hour = 12;
        }
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);

        return "" + calendar.get(Calendar.YEAR) + "."
                + (month > 9 ? month : "0" + month) + "."
                + (day > 9 ? day : "0" + day) + " "
                + (hour > 9 ? hour : "0" + hour) + ":"
                + (minute > 9 ? minute : "0" + minute) + ":"
                + (seconds > 9 ? seconds : "0" + seconds)
                + ("".equals(amPm) ? "" : " " + amPm);
    }
    public static String ms2YmdHisText() {
        return ms2YmdHisText(System.currentTimeMillis());
    }


    /**
     * Unpacks yyyyMMdd by division and subtraction, then sets a lenient local calendar to midnight
     * of that day with milliseconds cleared. Out-of-range fields roll over into the next month or
     * year.
     */
    public static long ymd2ms(int ymd) {
        Calendar calendar = Calendar.getInstance();

        int year =  ymd / 10000;
        ymd = ymd - (year * 10000);
        int month = ymd / 100;
        ymd = ymd - (month * 100);

        calendar.set(year, month - 1, ymd, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }






    public static String ms2text(long ms) {
        String ret = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        ret = DateFormat.getLongDateFormat(App.getAppContext()).format(new Date(calendar.getTimeInMillis())); // user locale, long format
        return ret;
    }
    /**
     * SimpleDateFormat without a Locale takes weekday and month names from the default locale.
     */
    public static String ms2textDm(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return new SimpleDateFormat("EEE, d MMM").format(new Date(calendar.getTimeInMillis())); // e.g. "Wed, 5 Mar"
    }

    /**
     * In 12-hour mode the hour stays unpadded and no AM or PM is added; in 24-hour mode it is
     * padded, so 9:05 shows as 09:05.
     */
    public static String ms2textHm(long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        boolean is24HModeUsed = DateFormat.is24HourFormat(App.getAppContext());

        int hour = calendar.get((is24HModeUsed) ? Calendar.HOUR_OF_DAY : Calendar.HOUR); // HOUR: Field number for get and set indicating the hour of the morning or afternoon.
        if(!is24HModeUsed && hour == 0) {
            hour = 12;
        }
        int minute = calendar.get(Calendar.MINUTE);
        return ((hour > 9 || !is24HModeUsed) ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute);
    }
    /**
     * Like ms2textHm, but getAmPm decides the mode and its suffix is appended, giving for example
     * 1:07 PM.
     */
    public static String ms2textHmAmPm(long ms) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);

        String amPm = getAmPm(ms);

        int hour = calendar.get(("".equals(amPm)) ? Calendar.HOUR_OF_DAY : Calendar.HOUR); // HOUR: Field number for get and set indicating the hour of the morning or afternoon.
        if(!"".equals(amPm) && hour == 0) {
            hour = 12;
        }
        int minute = calendar.get(Calendar.MINUTE);
        return ((hour > 9 || !"".equals(amPm)) ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute) + ("".equals(amPm) ? "" : " " + amPm);
    }




    /**
     * The 1000l literal makes the product long; int seconds times 1000 would overflow beyond about
     * 2.1 million seconds.
     */
    public static int s2Ymd(int seconds) {
        return ms2Ymd(seconds * 1000l);
    }

    public static long s2YmdHis(int seconds) {
        return ms2YmdHis(seconds * 1000l);
    }


    public static String s2text(int seconds) {
        return ms2text(seconds * 1000l);
    }

    /**
     * Subtracting one day lands on today's date exactly when ms falls on tomorrow; any other day
     * uses the long date format.
     */
    public static String s2text(int seconds, String textToday, String textTomorrow) {
        int todayYmd = ms2Ymd(System.currentTimeMillis());
        long ms = seconds * 1000l;
        if(todayYmd == ms2Ymd(ms)) {
            return textToday;
        }
        if(todayYmd == ms2Ymd(ms - (24 * 60 * 60 * 1000l))) {
            return textTomorrow;
        }

        return s2text(seconds);
    }


    public static String s2textHm(int seconds) {
        return ms2textHm(seconds * 1000l);
    }
    public static String s2textHmAmPm(int seconds) {
        return ms2textHmAmPm(seconds * 1000l);
    }
    /**
     * Parses the text as int seconds. On failure the error is logged and 0 is used, which formats
     * the epoch instant in the local zone.
     */
    public static String s2textHmAmPm(String timestamp) {
        long ms = 0;
        try { ms = Integer.parseInt(timestamp); } catch(Exception e) { android.util.Log.e(TAG, "s2textHmAmPm, parseLong Exception: " + e.getMessage()); }
        return s2textHmAmPm((int) ms);
    }





    public static String s2YmdHisText(int seconds) {
        return ms2YmdHisText(seconds * 1000l);
    }
    /**
     * Expects seconds and falls back to 0 the same way, while ms2YmdHisText(String) below expects
     * milliseconds.
     */
    public static String s2YmdHisText(String timestamp) {
        long ms = 0;
        try { ms = Integer.parseInt(timestamp) * 1000l; } catch(Exception e) { android.util.Log.e(TAG, "s2YmdHisText, parseLong Exception: " + e.getMessage()); }
        return ms2YmdHisText(ms);
    }
    public static String ms2YmdHisText(String timestamp) {
        long ms = 0;
        try { ms = Long.parseLong(timestamp); } catch(Exception e) { android.util.Log.e(TAG, "ms2YmdHisText, parseLong Exception: " + e.getMessage()); }
        return ms2YmdHisText(ms);
    }





    /**
     * Returns "" when there is no app context, when the device uses 24-hour time, or when the
     * check throws. Otherwise it returns "AM" before local 12:00 and "PM" from then on. Callers
     * treat the empty string as the 24-hour mode.
     */
    public static String getAmPm(long ms) {
        String ampm = "";
        if(App.getAppContext() == null) {
            return "";
        }
        try {
            if(!DateFormat.is24HourFormat(App.getAppContext())) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(ms);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                ampm = (hour >= 12) ? "PM" : "AM";
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ampm;
    }



    /**
     * Packs a 1-based month with year and day as yyyyMMdd, the form unpacked by ymd2ms and
     * ymd2text.
     */
    public static int ymd2ymd(int year, int month, int day) {
        return day + (100 * month) + (10000 * year);
    }

    /**
     * Returns "-" for 0 or negative input. Only the date fields are set, so the calendar keeps the
     * current time of day, which the long date format does not show.
     */
    public static String ymd2text(int ymd) {
        String ret = "-";
        if(ymd > 0) {
            int year = ymd / 10000;
            ymd = ymd - (year * 10000);
            int month = ymd / 100;
            ymd = ymd - (month * 100);
            int day = ymd;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day);
            ret = DateFormat.getLongDateFormat(App.getAppContext()).format(new Date(calendar.getTimeInMillis())); // user locale
        }
        return ret;
    }



    /**
     * English names and the GMT zone make the output independent of the device's locale and time
     * zone.
     */
    public static String ms2gmt(long ms) {
        Date date = new Date();
        date.setTime(ms);
        SimpleDateFormat gmtFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = gmtFormat.format(date);
        return time;
    }



}
