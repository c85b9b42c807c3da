/*
 * Creates or edits one forward filter. A detail fragment built from the "item_id" extra shows the
 * form. The floating button validates the form, fills a ForwardFilter and stores it through a
 * lazily created ForwardFilterDao. A missing or "0" id leads to inserting a new, inactive filter,
 * while any other id loads the stored filter, overwrites its fields and updates it. A write that
 * succeeds closes the screen with onBackPressed, and a result of -1 shows an error snackbar and
 * keeps the form open.
 */
package com.fennorex.droid.smstool.activity.forward;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.fragment.forward.ForwardItemDetailFragment;
import com.fennorex.droid.smstool.model.FlagValue;
import com.fennorex.droid.smstool.model.ForwardFilter;
import com.fennorex.droid.smstool.util.MessageUtils;

public class ForwardItemDetailActivity extends AppCompatActivity {

    /**
     * Keeps the activity reachable inside the anonymous click listener, where this refers to the
     * listener.
     */
    final Context context = this;
    private ForwardFilterDao database;

    /**
     * Hides the soft keyboard before an error is shown. The focus check skips the call when no
     * view holds focus, since the window token comes from the focused view.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Creates the DAO on first use and reuses it for the rest of this activity's life, so a form
     * that fails validation never opens it.
     */
    private ForwardFilterDao getDatabase(){
        if (database == null) {
            database = new ForwardFilterDao(getBaseContext());
        }
        return database;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forward_activity_item_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);



        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final EditText textName = (EditText)findViewById(R.id.name);
                final EditText textPhonePattern = (EditText)findViewById(R.id.phonePattern);
                final EditText textPhonePatternTo = (EditText)findViewById(R.id.phoneTo);
                final EditText textWordPattern = (EditText)findViewById(R.id.wordPattern);
                final RadioGroup rdGroup = (RadioGroup)findViewById(R.id.radioPatternType);
                long insertId = -1;

                // Checks run in the order name, pattern type, target phones. The first failure
                // marks that field or shows a snackbar, and nothing is saved.
                if (TextUtils.isEmpty(textName.getText())) {
                    hideKeyboard();
                    textName.setError(getApplication().getString(R.string.required));
                }
                else if (rdGroup.getCheckedRadioButtonId() == -1){
                    hideKeyboard();
                    Snackbar.make(view, R.string.required_patterntype, Snackbar.LENGTH_LONG)
                            .setAction(getApplication().getString(R.string.app_name), null).show();
                }
                else if (TextUtils.isEmpty(textPhonePatternTo.getText())) {
                    hideKeyboard();
                    textPhonePatternTo.setError(getApplication().getString(R.string.required));
                }

                else {
                    String id = ForwardItemDetailActivity.this.getIntent().getStringExtra("item_id");

                    // A missing extra becomes "0", which selects the new-filter branch below.
                    Integer itemId = Integer.valueOf(id == null ? "0" : id);
                    ForwardFilter filter;

                    if (itemId == null || itemId == 0){
                        filter = new ForwardFilter();
                        // New filters start inactive. Editing an existing one keeps its stored
                        // active flag, because only the name, target and pattern fields are
                        // overwritten.
                        filter.setActive(FlagValue.FALSE.getValue());
                    }
                    else {
                        filter = getDatabase().findById(itemId);
                    }

                    filter.setName(textName.getText().toString());
                    filter.setPhonesTo(textPhonePatternTo.getText().toString());

                    if (rdGroup.getCheckedRadioButtonId() == R.id.radioPhone) {

                        // An empty sender pattern on a phone filter does not save. It shows the
                        // pro prompt with the pro_forward_number_from message and returns.
                        if (TextUtils.isEmpty(textPhonePattern.getText())) {

                            MessageUtils.showProPrompt(context,getString(R.string.pro_forward_number_from));
                            return;
                        }

                        // Each pattern type clears the other type's field, so a saved filter holds
                        // only a phone pattern or only a word pattern.
                        filter.setPatternType(ForwardFilter.PatternType.PHONE.getValue());
                        filter.setPhonesFrom(textPhonePattern.getText().toString());
                        filter.setWordFromPattern(null);
                    }
                    else if (rdGroup.getCheckedRadioButtonId() == R.id.radioWord){

                        if (TextUtils.isEmpty(textWordPattern.getText())) {
                            hideKeyboard();
                            textWordPattern.setError(getApplication().getString(R.string.required));
                            return;

                        }

                        filter.setPatternType(ForwardFilter.PatternType.WORD.getValue());
                        // Single quotes are stripped before storing, so don't is saved as dont.
                        filter.setWordFromPattern(textWordPattern.getText().toString().replaceAll("'",""));
                        filter.setPhonesFrom(null);


                    }

                    // A filter whose getId() is non-null is updated, otherwise it is inserted.
                    if (filter.getId() != null){
                        insertId = getDatabase().update(filter);
                    }
                    else{
                        insertId = getDatabase().insert(filter);
                    }

                    // Both results are checked against -1 as the failure value. Success pops this
                    // screen and returns to the one that opened it.
                    if (insertId != -1) {
                        Toast.makeText(getApplication(),getApplication().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                    else {
                        Snackbar.make(view, R.string.error, Snackbar.LENGTH_LONG)
                                .setAction(getApplication().getString(R.string.app_name), null).show();
                    }
                }
            };
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Added only on first creation. After recreation the fragment manager restores the
        // existing fragment, so adding it again would stack a duplicate in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            ForwardItemDetailFragment fragment = new ForwardItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like Back, returning to the activity that opened this one.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
