/*
 * Formats timestamps for display as clock times, relative words, weekday names or dates, using
 * date formats from system settings with resource fallbacks. The formats live in static fields
 * shared by every method. init creates a single instance whose constructor loads the date formats
 * and registers a receiver that reloads them when the time format changes. The time-or-relative
 * and relative-date methods reload formats on every call. getTimeStringUsingSystemFormat and
 * getRelativeTimeStringUsingSystemFormat only read the fields, so init or a reloading method must
 * have run first.
 */
package com.android.htccontacts.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.htccontacts.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class TimeUtils {

    /**
     * Lazily created singleton, so the constructor's loading and receiver registration happen
     * once.
     */
    private static TimeUtils sInstance;
	private static CharSequence sDateFormat;
	private static CharSequence sDailyFormat;
	private static CharSequence sDailyFormat24;
	private static CharSequence sShortDateFormat;
	private static CharSequence sYearlyFormat;

	private TimeUtils(final Context context) {
		Resources res = Resources.getSystem();
    	if (res != null) {
    		String resLang = res.getConfiguration().locale.getISO3Language();
    		Configuration config = res.getConfiguration();
    		if (config != null){
    			String currentLan = Locale.getDefault().getISO3Language();
    			
    			// Formats are loaded and the receiver registered only when both ISO3 language
    			// codes are non-empty. Otherwise the fields stay null until another method loads
    			// them.
    			if(!TextUtils.isEmpty(resLang) && !TextUtils.isEmpty(currentLan)) {
    				// When the system resources' language differs from the default locale, the
    				// system configuration is switched to the default locale, with no display
    				// metrics or compatibility info supplied.
    				if (!resLang.equals(currentLan)) {
    					config.locale = Locale.getDefault();
    					Resources.updateSystemConfiguration(config, null, null);
    				}
    				loadSystemDateFormat(context);
    				try {
    					// The receiver keeps sDateFormat and sShortDateFormat current after a
    					// time-format change. Registration exceptions are swallowed, which leaves
    					// only the initial load.
    					context.registerReceiver(new BroadcastReceiver(){

    						@Override
    						public void onReceive(Context context, Intent intent) {
    							loadSystemDateFormat(context);
    						}

    					}, new IntentFilter("android.intent.action.TIMEFORMAT_CHANGED"));
    				} catch (Exception e) {
    					/* Registration failures are ignored */
    				}
    			}
    		}
    	}
	}

	/**
	 * Clock-time and year patterns come from this app's resources, not from settings, and only the
	 * time-or-relative method loads them.
	 */
	private static void loadSystemTimeFormat(final Context context) {
    	Resources rc = context.getResources();
    	if (rc != null) {
			sDailyFormat = rc.getText(R.string.dailyFormat);
			sDailyFormat24 = rc.getText(R.string.dailyFormat24);
			sYearlyFormat = rc.getText(R.string.yearlyFormat);
		}
	}

	private static void loadSystemDateFormat(final Context context) {
		// A null setting falls back to the resource default, and the short-format key below is
		// handled the same way.
		sDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		if (sDateFormat == null) {
			sDateFormat = context.getString(R.string.default_date_format);
		}
		sShortDateFormat = Settings.System.getString(context.getContentResolver(), "date_format_short");
		if (sShortDateFormat == null) {
			sShortDateFormat = context.getString(R.string.default_date_format_short);
		}
	}

	public static TimeUtils getTimeUtils(final Context context) {
		init(context);
		return sInstance;
	}

	/**
	 * synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized void init(final Context context) {
		if (sInstance == null) {
			sInstance = new TimeUtils(context);
		}
	}

	public static String getTimeStringUsingSystemFormat(long time, boolean includeYear) {
		return DateFormat.format(includeYear ? sDateFormat : sShortDateFormat, time).toString();
	}

	public static String getTimeOrRelativeDateStringUsingSystemFormat(Context context, long time, boolean includeYear) {
		return getTimeOrRelativeDateStringUsingSystemFormat(context, time, includeYear, System.currentTimeMillis());
	}

	public static String getTimeOrRelativeDateStringUsingSystemFormat(Context context, long time, boolean includeYear, long now) {
		String recent = null;
		final Time timeT = new Time();
		timeT.set(time);

		final Time nowT = new Time();
		nowT.set(now);
		loadSystemTimeFormat(context);
		loadSystemDateFormat(context);
		CharSequence format = includeYear ? sDateFormat : sShortDateFormat;

		// The difference is counted in Julian days at each time's own GMT offset, so it measures
		// calendar days, not 24-hour spans. For example, 23:30 yesterday and 00:10 today differ by
		// 1 although they are 40 minutes apart. abs treats past and future the same.
		final int timeJulianDay = Time.getJulianDay(time, timeT.gmtoff);

		final int nowJulianDay = Time.getJulianDay(now, nowT.gmtoff);

		final int diffNowAndTime = Math.abs(nowJulianDay - timeJulianDay);

		// Is before
		boolean timeIsBefore = now > time ? true : false;

		Resources r = Resources.getSystem();

		// A one-day difference yields text only when time is in the past. A time one day ahead
		// leaves recent null, so the method returns null.
		if (diffNowAndTime == 1) {
			if (timeIsBefore) {
				recent = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
			}
		} else if (diffNowAndTime == 0) {
			{		
				// On the same calendar day only the clock time is shown, using the 24-hour pattern
				// when the device is set to 24-hour format.
				recent = DateFormat.format(DateFormat.is24HourFormat(context) ? sDailyFormat24 : sDailyFormat, time).toString();
				
				Log.e("Time Utility", recent);
			}
		} else if (diffNowAndTime <= 7) {
			final Time weekT = new Time();
			weekT.set(time);
			// Time.weekDay counts from 0 for Sunday, while getDayOfWeekString takes Calendar
			// constants starting at 1, hence the +1. Days 2 to 7 away in either direction get a
			// weekday name.
			recent = DateUtils.getDayOfWeekString(weekT.weekDay + 1, DateUtils.LENGTH_LONG);
		} else {
			recent = DateFormat.format(format, time).toString();
		}
		if (recent != null) {
			Log.e("Time Utility", recent);
		}
		return recent;

	}

	public static String getRelativeDateStringUsingSystemFormat(Context context, long time, boolean includeYear) {
		return getRelativeDateStringUsingSystemFormat(context, time, includeYear, System.currentTimeMillis());
	}

	public static String getRelativeDateStringUsingSystemFormat(Context context, long time, boolean includeYear, long now) {
		String recent = null;
		final Time timeT = new Time();
		timeT.set(time);

		final Time nowT = new Time();
		nowT.set(now);

		loadSystemDateFormat(context);

		CharSequence format = includeYear ? sDateFormat : sShortDateFormat;

		final int timeJulianDay = Time.getJulianDay(time, timeT.gmtoff);

		final int nowJulianDay = Time.getJulianDay(now, nowT.gmtoff);

		final int diffNowAndTime = Math.abs(nowJulianDay - timeJulianDay);

		// Is before
		boolean timeIsBefore = now > time ? true : false;

		Resources r = Resources.getSystem();

		// One day ahead again returns null. The same day, or one day back, gets a day-resolution
		// relative string, and anything further away gets the date pattern.
		if (diffNowAndTime == 1) {
			if (timeIsBefore) {
				recent = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
			}
		} else if (diffNowAndTime == 0) {
			{
				recent = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
			}
		} else {
			final Calendar nowCal = new GregorianCalendar();
			recent = DateFormat.format(format, time).toString();
		}

		return recent;
	}

	public static String getRelativeTimeStringUsingSystemFormat(long timems, boolean forceDate) {
		return getRelativeTimeStringUsingSystemFormat(timems, forceDate, System.currentTimeMillis());
	}

	public static String getRelativeTimeStringUsingSystemFormat(long timems, boolean forceDate, long nowms) {
		final Time time = new Time();
		time.set(timems);

		final Time now = new Time();
		now.set(nowms);

		// Reads the static formats without loading them, so they must already have been loaded by
		// init or another method.
		CharSequence format = forceDate ? sDateFormat : sShortDateFormat;

		final int timeJulianDay = Time.getJulianDay(timems, time.gmtoff);

		final int nowJulianDay = Time.getJulianDay(nowms, now.gmtoff);

		final int diffNowAndTime = Math.abs(nowJulianDay - timeJulianDay);

		String relative = null;

		// Within seven calendar days either way, a day-resolution relative string is used. For
		// example, three days ago gives a relative phrase, and ten days ago gives the formatted
		// date.
		if (diffNowAndTime <= 7) {
			relative = DateUtils.getRelativeTimeSpanString(timems, nowms, DateUtils.DAY_IN_MILLIS).toString();
		} else {
			relative = DateFormat.format(format, timems).toString();
		}
		return relative;
	}

}
