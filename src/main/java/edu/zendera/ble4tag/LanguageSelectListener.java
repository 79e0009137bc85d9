/*
 * Turns a tapped list index into a locale code in the activity's shared selectedLanguage field;
 * nothing is saved until LanguageConfirmListener runs.
 */
package edu.zendera.ble4tag;

import android.content.DialogInterface;

class LanguageSelectListener implements DialogInterface.OnClickListener
{
	final BLE4TagActivity activity;

	LanguageSelectListener(BLE4TagActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// Indexes follow list order; any other index keeps the previous value.
		switch(which)
		{
		case 0:
			activity.selectedLanguage = "en";
			break;
		case 1:
			activity.selectedLanguage = "zh_CN";
			break;
		case 2:
			activity.selectedLanguage = "zh_TW";
			break;
		}
	}
}
