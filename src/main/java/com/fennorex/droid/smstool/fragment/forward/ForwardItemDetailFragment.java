/*
 * Edits one forward filter: it inflates a form, fills it from the filter whose id arrives in the
 * "item_id" argument, and lets the user switch between a phone-number pattern and a word pattern.
 * onCreate loads the filter and sets the toolbar title. onCreateView then finds the views,
 * attaches listeners and fills the form, so fillForm can rely on filter already being resolved.
 * Contact picks go out with request code 2 for the source numbers and 3 for the target numbers.
 * onActivityResult reads the chosen row into selectedContact and appends its digits to the
 * matching field.
 */
package com.fennorex.droid.smstool.fragment.forward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fennorex.droid.smstool.R;
import com.fennorex.droid.smstool.dao.ForwardFilterDao;
import com.fennorex.droid.smstool.model.ForwardFilter;
import com.fennorex.droid.smstool.model.NamedItem;

public class ForwardItemDetailFragment extends Fragment {

	private EditText nameInput;
	private RadioGroup patternTypeGroup;
	private RadioButton phoneRadio;
	private RadioButton wordRadio;
	private TextView hintText;
	private EditText phonePatternInput;
    private EditText phoneToInput;
	private EditText wordPatternInput;
	private Button pickContactButton;
    private Button pickContactToButton;

	/**
	 * Created lazily by getFilterStore and null until first use.
	 */
	private ForwardFilterDao filterStore;
	
    /**
     * The filter being edited, or null for a new one; null leaves the form at its layout defaults.
     */
    private ForwardFilter filter;
    private Context context;
    /**
     * Last contact read by readContact; it is overwritten on every pick and read right after in
     * onActivityResult.
     */
    private NamedItem selectedContact;
    private Button deleteButton;

    private void fillForm(){
		// With no filter nothing is shown or filled here, so a new filter starts from the layout's
		// default visibility until a type is picked.
		if(filter!=null) {
            hintText.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);

            phoneToInput.setVisibility(View.VISIBLE);
            pickContactToButton.setVisibility(View.VISIBLE);

			nameInput.setText(filter.getName());
            // Pattern type is stored as the enum's int value. A value matching neither PHONE nor
            // WORD leaves the radios and pattern fields untouched, while the name and target
            // numbers are still filled.
            if (filter.getPatternType() == ForwardFilter.PatternType.PHONE.getValue()) {
                try {
                    phoneRadio.setChecked(true);
                    wordRadio.setChecked(false);
                } catch (Exception e) { }
                phonePatternInput.setVisibility(View.VISIBLE);
                pickContactButton.setVisibility(View.VISIBLE);
                wordPatternInput.setVisibility(View.GONE);
                hintText.setText(getString(R.string.phone_pattern_filter));
                phonePatternInput.setText(filter.getPhonesFrom());
            } else if (filter.getPatternType() == ForwardFilter.PatternType.WORD.getValue()) {
                try {
                    wordRadio.setChecked(true);
                    phoneRadio.setChecked(false);
                } catch (Exception e) { }
                wordPatternInput.setVisibility(View.VISIBLE);
                pickContactButton.setVisibility(View.GONE);
                phonePatternInput.setVisibility(View.GONE);
                hintText.setText(getString(R.string.word_pattern_filter));
                wordPatternInput.setText(filter.getWordFromPattern());
            }
			phoneToInput.setText(filter.getPhonesTo());
		}
	}

    /** Hide android keyboard */
    private void hideKeyboard(){
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /** Fragment on click listener */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Every selection reveals the hint and target fields, which fillForm shows only for an
            // existing filter, so a new filter gets them once a type is chosen.
            hintText.setVisibility(View.VISIBLE);
            hideKeyboard();
            phoneToInput.setVisibility(View.VISIBLE);
            pickContactToButton.setVisibility(View.VISIBLE);

            // Any checked id other than radioPhone, including the -1 a cleared group reports,
            // selects the word layout.
            if(checkedId == R.id.radioPhone){
                phonePatternInput.setVisibility(View.VISIBLE);
                pickContactButton.setVisibility(View.VISIBLE);
                wordPatternInput.setVisibility(View.GONE);
                hintText.setText(getString(R.string.phone_pattern_filter));
            } else {
                wordPatternInput.setVisibility(View.VISIBLE);
                pickContactButton.setVisibility(View.GONE);
                phonePatternInput.setVisibility(View.GONE);
                hintText.setText(getString(R.string.word_pattern_filter));
            }
        }
    };

    /** Fragment on click listener */
    private View.OnClickListener pickContactClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType("vnd.android.cursor.dir/phone_v2");
            // Request code 2 marks this pick as a source number, which onActivityResult appends to
            // phonePatternInput.
            startActivityForResult(intent, 2);
        }
    };

    /** Fragment on click listener */
    private View.OnClickListener pickContactToClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType("vnd.android.cursor.dir/phone_v2");
            // Request code 3 marks this pick as a target number, which onActivityResult appends to
            // phoneToInput.
            startActivityForResult(intent, 3);
        }
    };

    /** Fragment on click listener */
    private View.OnClickListener deleteClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Only a stored filter is deleted; for a new one the button just goes back.
            if(filter!=null){
                getFilterStore().delete(filter);
            }
            getActivity().onBackPressed();
        }
    };

    /** Fragment on click listener */
    private View.OnClickListener radioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing the click to patternTypeGroup.check keeps the group's checked id in step
            // with the clicked button and runs checkedChangeListener.
            RadioButton rb = (RadioButton) v;
            if(rb.getId() == R.id.radioPhone){
                patternTypeGroup.check(R.id.radioPhone);
            } else if(rb.getId() == R.id.radioWord){
                patternTypeGroup.check(R.id.radioWord);
            }
        }
    };

    /** Set all required listeners to view*/
    private void setListeners(){
        patternTypeGroup.setOnCheckedChangeListener(checkedChangeListener);
        pickContactButton.setOnClickListener(pickContactClick);
        pickContactToButton.setOnClickListener(pickContactToClick);
        phoneRadio.setOnClickListener(radioClick);
        wordRadio.setOnClickListener(radioClick);
        deleteButton.setOnClickListener(deleteClick);
    }
	
  /** Get ForwardStore instance */
    private ForwardFilterDao getFilterStore(){
        // Relies on context, which onCreate sets from the activity, so call this only after
        // onCreate.
        if(filterStore==null){
            filterStore = new ForwardFilterDao(context);
        }
        return filterStore;
    }

    /** Get contact from android contacts */
    private void readContact(Intent intent){
        selectedContact = new NamedItem();
        Uri returnUri = intent.getData();
        // The name and number columns are read with getColumnIndexOrThrow, so a result row without
        // them throws IllegalArgumentException.
        Cursor cursor = context.getContentResolver().query(returnUri, null, null, null, null );


        // Each row overwrites the same selectedContact, so with several rows the last one wins.
        while (cursor.moveToNext()) {
            // Get contact id
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Integer.valueOf throws NumberFormatException if the id is not a decimal integer.
            selectedContact.setId(Integer.valueOf(id));

            // Get phone number
            String contactName = cursor.getString( cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME ));
            String contactNumber = cursor.getString( cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            selectedContact.setLabel(contactName);
            selectedContact.setValue(contactNumber);
        }
        cursor.close();
    }

    /** Find all required views*/
    private void findViews(View v){
        nameInput = (EditText) v.findViewById(R.id.name);
        patternTypeGroup = (RadioGroup) v.findViewById(R.id.radioPatternType);

        phoneRadio= (RadioButton) v.findViewById(R.id.radioPhone);
        wordRadio = (RadioButton) v.findViewById(R.id.radioWord);

        hintText = (TextView) v.findViewById(R.id.hintHowTo);

        phonePatternInput = (EditText) v.findViewById(R.id.phonePattern);
        phoneToInput = (EditText) v.findViewById(R.id.phoneTo);
        wordPatternInput = (EditText) v.findViewById(R.id.wordPattern);

        pickContactButton = (Button) v.findViewById(R.id.pickContact);
        pickContactToButton = (Button) v.findViewById(R.id.pickContactTo);

        deleteButton = (Button) v.findViewById(R.id.deleteButton);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.forward_fragment_item_detail, container, false);
		
		findViews(v);
        // Listeners are attached before fillForm, so the radio changes fillForm makes also reach
        // checkedChangeListener.
        setListeners();
        fillForm();
        return v;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 comes from pickContactClick and code 3 from pickContactToClick; a cancelled pick
        // changes nothing.
        if (requestCode == 2) {
            if(resultCode == Activity.RESULT_OK){
                readContact(data);

                String phonesFrom = phonePatternInput.getText().toString();
                // Adds a separator only when the field is non-empty and lacks a trailing comma,
                // then strips every non-digit from the number and ends with a comma. Example:
                // field "111" and number "+1 22-33" give "111," and then "111,12233,". An empty
                // field gives "12233,".
                phonesFrom = (!phonesFrom.endsWith(",") && phonesFrom.length()!=0) ? phonesFrom + "," : phonesFrom;
                phonePatternInput.setText(phonesFrom + selectedContact.getValue().replaceAll("\\D", "") + ",");
            }
        } else if(requestCode == 3) {
            if(resultCode == Activity.RESULT_OK){
                readContact(data);

                String phonesTo = phoneToInput.getText().toString();
                // Same comma rule as the source list, applied to the target numbers.
                phonesTo = (!phonesTo.endsWith(",") && phonesTo.length()!=0) ? phonesTo + "," : phonesTo;
                phoneToInput.setText(phonesTo + selectedContact.getValue().replaceAll("\\D", "") + ",");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity()!=null){
            // The dao getters and the title lookup below use this context.
            context = getActivity();
        }

        // Load the filter to edit when an id was passed in the arguments.
        if (getArguments().containsKey("item_id")) {
            String itemId = getArguments().getString("item_id");
            if( itemId != null){
                // The id arrives as a string and is parsed as an int, so a non-numeric id throws
                // NumberFormatException.
                filter = getFilterStore().findById(Integer.valueOf(itemId));
            }

            // Update toolbar title
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout)  getActivity().findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                // A null or unknown id leaves filter null, so the title falls back to the
                // new-definition string; without the key the title is not set at all.
                appBarLayout.setTitle(filter != null ? filter.getName() : context.getString(R.string.new_forward_definition));
            }
        }
    }
}
