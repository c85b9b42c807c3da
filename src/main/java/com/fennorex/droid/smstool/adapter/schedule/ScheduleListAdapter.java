/*
 * Binds ScheduledSms items to rows of the given layout, inflating a row only when the list offers
 * no recycled one; each bind sets all three texts, so nothing from a row's earlier schedule stays
 * shown.
 */
package com.fennorex.droid.smstool.adapter.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.model.ScheduledSms;

import java.util.List;

/**
 * Rows of the pending and history lists: name, preview and destination numbers of a schedule.
 */
public class ScheduleListAdapter extends ArrayAdapter<ScheduledSms> {

    private int rowLayout;

    public ScheduleListAdapter(Context context, int rowLayout, List<ScheduledSms> schedules) {
        super(context, rowLayout, schedules);
        // The same layout resource is passed to ArrayAdapter and kept here, because getView
        // inflates and fills the row itself instead of using ArrayAdapter's single-TextView
        // binding.
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        ScheduledSms schedule = getItem(position);

        ((TextView) row.findViewById(R.id.scheduleRowName)).setText(schedule.getName());
        ((TextView) row.findViewById(R.id.scheduleRowPreview)).setText(schedule.getPreview());
        ((TextView) row.findViewById(R.id.scheduleRowPhones)).setText(schedule.getPhonesTo());
        return row;
    }
}
