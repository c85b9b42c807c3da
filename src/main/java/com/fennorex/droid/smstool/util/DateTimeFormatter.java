/*
 * Turns the span between two Calendar instants into a localized phrase using Joda-Time, with unit
 * names and the final joining word taken from string resources.
 */
package com.fennorex.droid.smstool.util;

import android.content.Context;

import com.fennorex.droid.smstool.R;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateTimeFormatter {
    private Context context;

    public DateTimeFormatter(Context context) {
        this.context = context;
    }

    public String formatPeriod(Calendar date1, Calendar date2) {
        DateTime dt1 = new DateTime(date1.getTime());
        DateTime dt2 = new DateTime(date2.getTime());

        // The period from dt1 to dt2 is split into years, months, weeks, days, hours and minutes
        // under Joda's standard period type. Seconds and milliseconds are computed but not
        // printed.
        Period period = new Period(dt1, dt2);
        // printZeroAlways and two minimum digits print every field, padded. One day, 3 hours and 5
        // minutes prints as "00 years, 00 months, 00 weeks, 01 day and 03:05", with the resource
        // words in place of these labels. The plural suffix is used for any value other than 1, so
        // zero is plural.
        return period.toString(new PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendYears()
                .appendSuffix(" " + context.getString(R.string.datetime_year_sing), " " + context.getString(R.string.datetime_year_plur))
                .appendSeparator(", ")
                .appendMonths()
                .appendSuffix(" " + context.getString(R.string.datetime_month_sing), " " + context.getString(R.string.datetime_month_plur))
                .appendSeparator(", ")
                .appendWeeks()
                .appendSuffix(" " + context.getString(R.string.datetime_week_sing), " " + context.getString(R.string.datetime_week_plur))
                .appendSeparator(", ")
                .appendDays()
                .appendSuffix(" " + context.getString(R.string.datetime_day_sing), " " + context.getString(R.string.datetime_day_plur))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendHours()
                .appendSuffix(":")
                .appendMinutes()
                .toFormatter());
    }
}
