/*
 * Abstract activity base whose subclasses supply the remove-ads purchase id, with purchase status
 * read from a stored boolean setting keyed by item id.
 */
package com.zentenia.billing.v3;

import android.content.Context;
import android.os.Bundle;

import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.ui.BaseActivity;

public abstract class CommonActivity extends BaseActivity
{	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
	}
	
	/**
	 * An id that was never stored reads as not purchased, because false is the default.
	 */
	public static boolean isItemPurchased(Context context, String itemId)
	{
		return SettingsHelper.getBoolean(context, itemId, false);
	}
	
	protected abstract String getRemoveAdsPurchaseId();
}
