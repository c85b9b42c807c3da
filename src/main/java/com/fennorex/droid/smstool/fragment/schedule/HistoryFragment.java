/*
 * Shows the history screen by inflating its layout and adds one options-menu entry that, when
 * picked, calls clearAll on the schedule DAO and shows a short toast. The activity is kept as the
 * context in onCreate, and the DAO is built from that context only on first use, so the menu
 * action relies on onCreate having run with an attached activity.
 */
package com.fennorex.droid.smstool.fragment.schedule;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ScheduleDao;

public class HistoryFragment extends Fragment {

    private Context context;
    private ScheduleDao database;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(this.getActivity() != null){
            this.context = this.getActivity();
        }
        // Without this the framework never calls onCreateOptionsMenu for this fragment, so the
        // clear entry would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.clear_history);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.history_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu item 1 clears the stored history
        if(item.getItemId() == 1){
            this.getDatabase().clearAll();
            Toast.makeText(context, getString(R.string.delete), Toast.LENGTH_SHORT).show();
        }else{
            // Other ids get the default handling; the handled id returns true below to end
            // dispatch.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private ScheduleDao getDatabase() {
        if (database == null) {
            this.database = new ScheduleDao(this.context);
        }
        return database;
    }
}
