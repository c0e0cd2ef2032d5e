/*
 * Holds the account name and type read from a raw contact row; both start as empty strings.
 */
package com.onegravity.contactpicker.contact;

public class ContactAccount
{
	private String mName = "";
	private String mType = "";

	public String getName()
	{
		return mName;
	}

	public String getType()
	{
		return mType;
	}

	public void setAccountName(String accountName)
	{
		mName = accountName;
	}

	public void setAccountType(String accountType)
	{
		mType = accountType;
	}
}
