package com.fennorex.droid.smstool.util;

import android.content.Context;

import com.fennorex.droid.smstool.R;

import java.util.Calendar;

import org.a.a.b_2;
import org.a.a.e.q;
import org.a.a.n;

public class DateTimeFormatter {
    private Context context;

    public DateTimeFormatter(Context context) {
        this.context = context;
    }

    /**
     * Only the instants from getTime() are passed on. The Calendar objects' own time zone settings
     * are not carried over.
     */
    public String formatPeriod(Calendar date1, Calendar date2) {
        b_2 dt1 = new b_2(date1.getTime());
        b_2 dt2 = new b_2(date2.getTime());

        n period = new n(dt1, dt2);
        // Labels come from string resources, each with a leading space. The separators are ", "
        // and a localized "and" padded with spaces.
        return period.a(new q()
                .c()
                .a(2)
                .d()
                .a(" " + context.getString(R.string.datetime_year_sing), " " + context.getString(R.string.datetime_year_plur))
                .c(", ")
                .e()
                .a(" " + context.getString(R.string.datetime_month_sing), " " + context.getString(R.string.datetime_month_plur))
                .c(", ")
                .f()
                .a(" " + context.getString(R.string.datetime_week_sing), " " + context.getString(R.string.datetime_week_plur))
                .c(", ")
                .g()
                .a(" " + context.getString(R.string.datetime_day_sing), " " + context.getString(R.string.datetime_day_plur))
                .c(" " + context.getString(R.string.and) + " ")
                .h()
                .a(":")
                .i()
                .a());
    }
}
