/*
 * Stand-in for 1gravity Android-ContactPicker's com.onegravity.contactpicker.core.ContactPickerActivity
 * as the tree's fork uses it (the library is not served here): a checked list of the device's contacts
 * with a phone number. Preselects the ids of the "instance" bundle and returns the chosen contact ids,
 * their numbers, the given group ids and the given EDIT_POSITION.
 */
package com.onegravity.contactpicker.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.PhoneContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactPickerActivity extends AppCompatActivity {

    private ListView mListView;
    private List<? extends Contact> mContacts = new ArrayList<>();
    private Bundle mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this bundle is read from the Intent, so the library's extras for theme, badge type,
        // description and sort order have no effect in this stub.
        mInstance = getIntent().getBundleExtra("instance");

        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> returnSelection());

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        PhoneContact.load(getContentResolver(), this::showContacts);
    }

    private void showContacts(List<? extends Contact> contacts) {
        mContacts = contacts;
        List<String> rows = new ArrayList<>();
        for (Contact contact : contacts) {
            String row = contact.getDisplayName() + "\n" + TextUtils.join(", ", contact.getPhones());
            rows.add(contact.getAccount().isEmpty() ? row : row + "\n" + contact.getAccount());
        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));

        HashSet<Long> checkedIds = mInstance == null ? null : (HashSet<Long>) mInstance.getSerializable("CONTACT_IDS");
        if (checkedIds == null) return;
        for (int i = 0; i < contacts.size(); i++) {
            mListView.setItemChecked(i, checkedIds.contains(contacts.get(i).getId()));
        }
    }

    private void returnSelection() {
        ArrayList<Long> contactIds = new ArrayList<>();
        ArrayList<String> phones = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mContacts.size(); i++) {
            if (!checked.get(i)) continue;
            contactIds.add(mContacts.get(i).getId());
            phones.addAll(mContacts.get(i).getPhones());
        }
        // this picker lists no groups, so the group selection stays as it was given
        HashSet<Long> groupIds = mInstance == null ? null : (HashSet<Long>) mInstance.getSerializable("GROUP_IDS");

        Intent data = new Intent()
                .putExtra("RESULT_CONTACT_DATA", contactIds)
                .putExtra("RESULT_GROUP_DATA", groupIds == null ? null : new ArrayList<>(groupIds))
                .putExtra("RESULT_PHONE_DATA", phones)
                .putExtra("EDIT_POSITION", mInstance == null ? -1 : mInstance.getInt("EDIT_POSITION", -1));
        setResult(RESULT_OK, data);
        finish();
    }
}
