/*
 * An EditText that passes the Back key to its own key handling while the input method is showing,
 * then returns false so the input method still receives it.
 */
package edu.zendera.ble4tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ExtendedEditText extends EditText
{
	public ExtendedEditText(Context context)
	{
		super(context);
	}
	public ExtendedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public ExtendedEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			dispatchKeyEvent(event);
            return false;
        }
        else
        {
        	return super.onKeyPreIme(keyCode, event);
        }
	}
}
