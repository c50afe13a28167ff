/*
 * Edit field for alert dialogs that gives up focus, and with it the soft keyboard, on Back or
 * Enter, and reports every key release to the current section through editChanged.
 */
package org.fendarel.iroadx;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

class AlertEditText extends AppCompatEditText
{
    public AlertEditText(Context context)
    {
        super(context);
        setFocusableInTouchMode(true);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void clearFocus()
    {
        super.clearFocus();
        ViewUtils.hideKeyboard();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Back is caught before the input method uses it, on release only, so one press hides the
        // keyboard instead of leaving the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            clearFocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Section section = Section.getCurrentSection();
        if (section != null) section.editChanged(this);
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
            clearFocus();
            return true;
        }
        return false;
    }
}
