/*
 * Fills in the account name of each contact in a list on a background thread by querying the raw
 * contacts stored under that contact's id. doInBackground calls getContactAccount for every
 * contact and sets an account only when a name came back. onPostExecute then runs on the UI
 * thread, first notifying the post-execute listener and then passing the same updated list to the
 * list-ready listener.
 */
package com.onegravity.contactpicker.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.onegravity.contactpicker.BaseFragment;
import com.caltatix.android.textassured.settings.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountLoader extends AsyncTask<Void, Void, Void>
{
	private BaseFragment.OnPostExecuteListener mPostListener = null;
	private BaseFragment.ContactListReadyListener mListListener = null;

	/**
	 * The constructor replaces this default. A null list skips the lookup loop, and onListReady
	 * then receives null.
	 */
	private List<? extends Contact> mContacts = new ArrayList<Contact>();
	private ContentResolver mContentResolver;

	/**
	 * Either listener may be null; onPostExecute skips a null one.
	 */
	AccountLoader(List<? extends Contact> contacts, ContentResolver contentResolver,  BaseFragment.OnPostExecuteListener listener,  BaseFragment.ContactListReadyListener listListener)
	{
		mContacts = contacts;
		mContentResolver = contentResolver;
		this.mPostListener = listener;
		this.mListListener = listListener;
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Void doInBackground(Void... params)
	{
		if (mContacts != null)
		{
			LogUtils.log("AccountLoader", "doInBackground size: "+mContacts.size());
			// Contacts are updated in place, so the caller's list carries the account names.
			for (Contact contact : mContacts) {
				ContactAccount contactAccount = getContactAccount(contact.getId(), mContentResolver);
				if (contactAccount != null) {
					LogUtils.log("AccountLoader", "doInBackground contact account: "+contactAccount.getName());
					String accountName = contactAccount.getName();

					// If there are no rows or the name is null, the contact keeps its previous
					// account.
					if (accountName != null) {
						contact.setAccount(accountName);
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{

	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (mPostListener != null) {
			mPostListener.onPostExecuted();
		}

		if (mListListener != null) {
			mListListener.onListReady(mContacts);
		}

	}

	/**
	 * Returns null when the cursor is null or empty; otherwise returns an account built from the
	 * first row.
	 */
	public ContactAccount getContactAccount(Long id, ContentResolver cr) {
		Cursor cursor = null;
		ContactAccount contactAccount = null;

		try
		{
			cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
					ContactsContract.RawContacts.CONTACT_ID + "=?",
					new String[] { String.valueOf(id) }, null);

			// A contact with several raw contacts yields several rows, but only the first is read,
			// and no sort order is requested.
			if (cursor != null && cursor.getCount() > 0) {
				LogUtils.log("AccountLoader", "getContactAccount " +cursor.getCount());
				cursor.moveToFirst();
				contactAccount = new ContactAccount();
				String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
				contactAccount.setAccountName(accountName);
				String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
				contactAccount.setAccountType(accountType);
				cursor.close();
			}
		}
		catch (Exception e)
		{
			// Errors are logged rather than rethrown, so the loop in doInBackground moves on to
			// the next contact.
			Log.e(this.getClass().getName(), "getContactAccount: ", e);
		}
		finally
		{
			// Closes the cursor on every path, including after an exception.
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (contactAccount != null) {
			LogUtils.log("AccountLoader", "getContactAccount "+contactAccount.getName() + " type "+contactAccount.getType());
		}

		return contactAccount;
	}

}
