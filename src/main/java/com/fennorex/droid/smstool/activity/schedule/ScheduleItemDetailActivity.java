/*
 * Shows one scheduled item. It reads the "item_id" extra, passes it as an argument to a
 * ScheduleDetailFragment added to the container on first creation, and makes the toolbar's up
 * arrow act like Back.
 */
package com.fennorex.droid.smstool.activity.schedule;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.fragment.schedule.ScheduleDetailFragment;

public class ScheduleItemDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_activity_item_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.schedule_detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Skipped on recreation because the fragment manager restores the existing fragment, and
        // adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            ScheduleDetailFragment fragment = new ScheduleDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.schedule_item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Treating home as Back returns to the screen that started this one.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
