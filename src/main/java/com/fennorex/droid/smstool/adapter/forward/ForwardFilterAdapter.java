/*
 * Binds each ForwardFilter to a row and keeps at most one filter active. getView fills the texts
 * and wires the row's switch to setActive. setActive writes the change through a ForwardFilterDao
 * built from the adapter's context, then applies the same change to the adapter's own items before
 * asking the list to redraw. Because the database and the in-memory items are changed together,
 * the rows rebound after notifyDataSetChanged show the stored state without reloading the list.
 */
package com.fennorex.droid.smstool.adapter.forward;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.model.FlagValue;
import com.fennorex.droid.smstool.model.ForwardFilter;

import java.util.List;

/**
 * Rows of the forward filter list: name, pattern (source numbers or word), destination numbers and
 * a switch that turns the filter on or off. Only one filter is active at a time.
 */
public class ForwardFilterAdapter extends ArrayAdapter<ForwardFilter> {

    private int rowLayout;
    private ForwardFilterDao filterStore;

    public ForwardFilterAdapter(Context context, int rowLayout, List<ForwardFilter> filters, FragmentManager fragmentManager) {
        super(context, rowLayout, filters);
        this.rowLayout = rowLayout;
        this.filterStore = new ForwardFilterDao(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every view in it must be set below; any view left
        // unset would keep the previous item's content.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // The pattern column shows the source numbers for a PHONE filter and the word for any
        // other pattern type.
        final ForwardFilter filter = getItem(position);

        ((TextView) row.findViewById(R.id.filterName)).setText(filter.getName());
        ((TextView) row.findViewById(R.id.filterPattern)).setText(
                filter.getPatternType() == ForwardFilter.PatternType.PHONE.getValue() ? filter.getPhonesFrom() : filter.getWordFromPattern());
        ((TextView) row.findViewById(R.id.filterPhonesTo)).setText(filter.getPhonesTo());

        Switch activeSwitch = (Switch) row.findViewById(R.id.filterActive);
        // The listener is dropped while the recycled row takes this filter's state.
        activeSwitch.setOnCheckedChangeListener(null);
        // The switch is on only when the stored flag equals FlagValue.TRUE's value; any other
        // value shows it off.
        activeSwitch.setChecked(filter.getActive() == FlagValue.TRUE.getValue());
        activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // filter is the item captured for this bind, and the listener is replaced on every
                // bind, so a recycled switch never acts on the filter its row showed before.
                setActive(filter, isChecked);
            }
        });
        return row;
    }

    /**
     * Stores the new state; switching one filter on switches every other one off, in the database
     * and in the list shown.
     */
    private void setActive(ForwardFilter filter, boolean active) {
        filter.setActive(active ? FlagValue.TRUE.getValue() : FlagValue.FALSE.getValue());
        // The filter's own row is always stored first; switching off stores only that and leaves
        // every other filter as it was.
        filterStore.update(filter);
        if (active) {
            // deactivateOthers clears the other filters in the database; the loop does the same to
            // the adapter's items, compared by identity, so the shown rows agree without a reload.
            filterStore.deactivateOthers(filter.getId());
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) != filter) {
                    getItem(i).setActive(FlagValue.FALSE.getValue());
                }
            }
        }
        // The redraw rebinds every switch; because getView drops the listener before setChecked,
        // the rows turned off here do not call setActive again.
        notifyDataSetChanged();
    }
}
