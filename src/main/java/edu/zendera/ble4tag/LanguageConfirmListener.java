/*
 * Saves the activity's selectedLanguage, which LanguageSelectListener sets, into the settings,
 * then calls initLayout so the screen is rebuilt.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class LanguageConfirmListener implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	LanguageConfirmListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.appSettings.setLanguage(activity.selectedLanguage);
		activity.initLayout();
	}
}
