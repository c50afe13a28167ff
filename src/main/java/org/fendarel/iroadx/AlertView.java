/*
 * Modal alert drawn as a section: a dimmed scrim plus a centred dialog with a title, an optional
 * input field and one or two buttons. showAlert or showAlertWithButtons only stores the settings,
 * and buildAlertView later creates the views from them and animates them in. A tap, dismissAlert
 * or the one-second timer for button-less alerts leads to close. close fades the alert out and,
 * when the fade ends, removes it and reports the result to the stored section through
 * alertReturned. Text typed into the field is kept in the static inputText for the section to read
 * through getInputText.
 */
package org.fendarel.iroadx;

import android.animation.Animator;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

class AlertView extends Section
{
    /**
     * Shared across instances: each showAlert call clears it and a button tap fills it from the
     * input field, so it stays null for alerts without input.
     */
    static String inputText;
    ViewGroup overlayLayer;
    ViewGroup dialogLayer;
    /**
     * True from buildAlertView until the first close call; close returns early when it is false,
     * so the fade-out and the result report happen once.
     */
    boolean shown;
    Section section;
    int dialogHeight;
    int alignment;
    int alertId;
    int flags;
    /**
     * 0 for OK and 1 for cancel (button tag minus 100), or -1 after dismissAlert.
     */
    int buttonIndex;
    AlertEditText inputField;
    String titleText;
    String okText;
    String cancelText;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    static String getInputText()
    {
        return inputText;
    }

    /**
     * Runs on every global layout while an input field is shown and centres the dialog in the
     * visible window frame, which shrinks when the keyboard opens. For example, a 1000-pixel frame
     * and a 400-pixel dialog give a translation of 300. setY works through the translation, so
     * this replaces the centring done in buildAlertView.
     */
    private void repositionDialog()
    {
        Rect r = new Rect();
        overlayLayer.getWindowVisibleDisplayFrame(r);
        dialogLayer.animate().translationY((r.bottom - r.top - (float) dialogHeight) / 2).setDuration(200);
    }

    /**
     * The length after the edit is the current length minus the replaced range plus the inserted
     * range. With 15 characters and two inserted, 15 - 0 + 2 = 17 exceeds 16, so the empty string
     * is returned and the edit is dropped. Returning null keeps the edit as typed. Input that
     * fails isAsciiPrintable is dropped the same way.
     */
    private static CharSequence filterInputMax16(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        return (dest.length() - (dend - dstart) + (end - start) <= 16 && AppConfig.isAsciiPrintable(source)) ? null : "";
    }

    /**
     * Same return convention as filterInputMax16, but it tests the length before the edit.
     */
    private static CharSequence filterInputMax3(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        return (dest.length() <= 3 && AppConfig.isAsciiPrintable(source)) ? null : "";
    }

    /**
     * Called when the open animation ends, so the keyboard appears only once the dialog is in
     * place.
     */
    private void focusInputField()
    {
        if (inputField != null)
        {
            inputField.requestFocus();
            ViewUtils.toggleKeyboard();
        }
    }

    AlertView()
    {
    }

    /**
     * Marks the result as dismissed before closing, so alertReturned gets dismissed true and
     * okTapped false.
     */
    void dismissAlert()
    {
        buttonIndex = -1;
        close();
    }

    /**
     * Turns buttonIndex into the flags for alertReturned: 0 means OK was tapped, -1 means
     * dismissed, and 1 (cancel) gives false for both.
     */
    void notifyAlertReturned()
    {
        section.alertReturned(alertId, buttonIndex == 0, buttonIndex == -1);
    }

    /**
     * Stores the settings for a single-button alert and draws nothing yet. A null okText gives an
     * alert with no buttons that closes itself.
     */
    void showAlert(Section section, int alertId, String title, String okText, int styleHint, int flags)
    {
        this.alertId = alertId;
        this.flags = flags;
        alignment = styleHint;
        this.okText = okText;
        this.section = section;
        inputText = null;
        titleText = title;
    }

    /**
     * Also stores the cancel label, which makes buildAlertView split the button row into two
     * halves.
     */
    void showAlertWithButtons(Section section, int alertId, String title, String okText, String cancelText, int styleHint, int flags)
    {
        this.alertId = alertId;
        this.flags = flags;
        alignment = styleHint;
        this.okText = okText;
        this.section = section;
        inputText = null;
        this.cancelText = cancelText;
        titleText = title;
    }

    void buildAlertView()
    {
        // Set first so that a later close call goes ahead.
        shown = true;
        _tappable = true;
        _v.removeAllViews();
        overlayLayer = ViewUtils.addColorPanel(_v, 0, 0, _w, _h, SheetTheme.scrimColor);
        overlayLayer.setAlpha(0);
        overlayLayer.animate().withLayer().alpha(1).setDuration(200);
        dialogLayer = new RelativeLayout(_activity);
        if (SheetTheme.rounded)
        {
            dialogLayer.setBackground(ViewUtils.createCornerDrawable(SheetTheme.backgroundColor, 15));
        }
        else
        {
            dialogLayer.setBackgroundColor(SheetTheme.backgroundColor);
        }
        // The dialog is the screen width less two small margins, scaled by uiScale. Each button
        // row is one text height plus two small margins high.
        int dialogWidth = (int) ((_w - AppConfig.smallSize*2)*AppConfig.uiScale);
        int halfTextHeight = AppConfig.textSize + AppConfig.smallSize*2;
        int paddingHalf = (int) (1.5f*AppConfig.smallSize);
        // Low nibble of the alignment: 0 = left, 1 = centered, otherwise right
        int centerX = (int) (((alignment&0x0F) == 0) ? AppConfig.smallSize : (((alignment&0x0F) == 1) ? dialogWidth/2.0f : dialogWidth - AppConfig.smallSize));
        // currentY tracks the bottom of the content built so far and ends as the dialog height.
        int currentY = ViewUtils.getViewBottom(ViewUtils.addTextView(dialogLayer, titleText, centerX, paddingHalf, AppConfig.textSize, dialogWidth - AppConfig.smallSize*2, 1.2f, SheetTheme.textColor, alignment)) + (int) (AppConfig.smallSize*1.5f);
        // Flag types 2 and 3 show an input field
        if ((flags&0xFF) == 2 || (flags&0xFF) == 3)
        {
            // The listener keeps the dialog centred above the keyboard; close removes it.
            layoutListener = this::repositionDialog;
            overlayLayer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            int marginSmall = AppConfig.smallSize;
            ViewUtils.addRoundedPanel(dialogLayer, marginSmall, (int) (currentY - marginSmall*0.5f), dialogWidth - marginSmall*2, AppConfig.textSize*3, AppConfig.smallSize*0.5f, 0xFFF0F0F0);
            inputField = ViewUtils.addEditField(dialogLayer, 0, AppConfig.smallSize + (float) AppConfig.textSize, (int) (currentY - marginSmall*0.5f), dialogWidth - AppConfig.smallSize*2 - AppConfig.textSize*2, AppConfig.textSize*3, AppConfig.textSize, SheetTheme.textColor, 0);
            // Type 2 allows up to 16 printable characters and masks them; type 3 uses the shorter
            // filter.
            switch (flags&0xFF)
            {
            case 2:
                inputField.setFilters(new InputFilter[]{ AlertView::filterInputMax16 });
                inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case 3:
                inputField.setFilters(new InputFilter[]{ AlertView::filterInputMax3 });
                inputField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }
            inputField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            currentY = ViewUtils.getViewBottom(inputField) + (int) (AppConfig.smallSize*1.5f);
        }
        // Without okText no button row is added, and the alert closes itself after one second (see
        // the end of this method).
        if (okText != null)
        {
            if (!SheetTheme.dark)
                ViewUtils.addColorPanel(dialogLayer, 0, currentY, dialogWidth, AppConfig.densityScale, SheetTheme.separatorColor);
            // A single OK button spans the full width with tag 100.
            if (cancelText == null)
            {
                if (SheetTheme.dark)
                    ViewUtils.addColorPanel(dialogLayer, 0, currentY, dialogWidth, halfTextHeight, SheetTheme.backgroundColor);
                ViewUtils.addSingleLineText(dialogLayer, okText, dialogWidth/2.0f, AppConfig.smallSize + currentY, AppConfig.textSize, 0xFF000000, Gravity.CENTER_HORIZONTAL).setTypeface(null, Typeface.BOLD);
                ViewUtils.addButton(dialogLayer, 100, 0, currentY, dialogWidth, halfTextHeight, 0, this, true);
            }
            else
            {
                // Dark themes fill the right half with okButtonColor; light themes draw a thin
                // separator between the halves instead.
                if (SheetTheme.dark)
                {
                    ViewUtils.addColorPanel(dialogLayer, 0, currentY, dialogWidth/2.0f, halfTextHeight, SheetTheme.backgroundColor);
                    ViewUtils.addColorPanel(dialogLayer, dialogWidth/2.0f, currentY, dialogWidth/2.0f, halfTextHeight, SheetTheme.okButtonColor);
                }
                else ViewUtils.addColorPanel(dialogLayer, dialogWidth/2.0f, currentY, AppConfig.densityScale, halfTextHeight, SheetTheme.separatorColor);
                // OK (tag 100) goes on the left half in right-to-left languages and on the right
                // half otherwise, with cancel (tag 101) in the other half. Flag type 1 draws the
                // OK label in black instead of the theme button colour.
                if (AppConfig.isRtlLanguage())
                {
                    if ((flags&0xFF) == 1)
                        ViewUtils.addSingleLineText(dialogLayer, okText, dialogWidth*0.25f, AppConfig.smallSize + currentY, AppConfig.textSize, 0xFF000000, Gravity.CENTER_HORIZONTAL);
                    else
                        ViewUtils.addSingleLineText(dialogLayer, okText, dialogWidth*0.25f, AppConfig.smallSize + currentY, AppConfig.textSize, SheetTheme.buttonTextColor, Gravity.CENTER_HORIZONTAL);
                    ViewUtils.addButton(dialogLayer, 100, 0, currentY, dialogWidth/2.0f, halfTextHeight, 0, this, true);
                    ViewUtils.addSingleLineText(dialogLayer, cancelText, dialogWidth*0.75f, AppConfig.smallSize + currentY, AppConfig.textSize, 0x66000000, Gravity.CENTER_HORIZONTAL);
                    ViewUtils.addButton(dialogLayer, 101, dialogWidth/2.0f, currentY, dialogWidth/2.0f, halfTextHeight, 0, this, true);
                }
                else
                {
                    ViewUtils.addSingleLineText(dialogLayer, cancelText, dialogWidth*0.25f, AppConfig.smallSize + currentY, AppConfig.textSize, 0x66000000, Gravity.CENTER_HORIZONTAL);
                    ViewUtils.addButton(dialogLayer, 101, 0, currentY, dialogWidth/2.0f, halfTextHeight, 0, this, true);
                    if ((flags&0xFF) == 1)
                        ViewUtils.addSingleLineText(dialogLayer, okText, dialogWidth*0.75f, AppConfig.smallSize + currentY, AppConfig.textSize, 0xFF000000, Gravity.CENTER_HORIZONTAL);
                    else
                        ViewUtils.addSingleLineText(dialogLayer, okText, dialogWidth*0.75f, AppConfig.smallSize + currentY, AppConfig.textSize, SheetTheme.buttonTextColor, Gravity.CENTER_HORIZONTAL);
                    ViewUtils.addButton(dialogLayer, 100, dialogWidth/2.0f, currentY, dialogWidth/2.0f, halfTextHeight, 0, this, true);
                }
            }
            currentY += halfTextHeight;
        }
        // The dialog is centred on the screen and starts slightly enlarged and transparent, then
        // shrinks to full size while fading in over 200 ms.
        dialogHeight = currentY;
        dialogLayer.setX((_w - dialogWidth) / 2.0f);
        dialogLayer.setY((_h - dialogHeight) / 2.0f);
        dialogLayer.setScaleX(1.1f);
        dialogLayer.setScaleY(1.1f);
        dialogLayer.setAlpha(0);
        _v.addView(dialogLayer, dialogWidth, currentY);
        dialogLayer.animate().withLayer().scaleX(1).scaleY(1).alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> focusInputField());
        if (okText == null) ViewUtils.runOnUiThreadDelayed(this::close, 1000);
    }

    @Override
    void buttonTapped(View v)
    {
        // Button tags are 100 and 101, so this gives 0 for OK and 1 for cancel.
        buttonIndex = (Integer) v.getTag() - 100;
        if (inputField != null)
        {
            Editable t = inputField.getText();
            if (t != null) inputText = t.toString();
        }
        // With flag bit 0x100 set, OK reports the result at once and leaves the alert open. Every
        // other tap closes the alert, which reports once the fade-out ends.
        if (((flags&0x100) != 0) && (buttonIndex == 0)) notifyAlertReturned();
        else close();
    }

    void close()
    {
        // Repeated calls, such as the auto-close timer firing after a tap, do nothing.
        if (!shown) return;
        shown = false;
        _tappable = false;
        // The alert is removed and the result sent only when the scrim fade ends, through
        // returnButtons.
        overlayLayer.animate().withLayer().alpha(0).setDuration(200).setListener(new android.animation.AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                AlertView.this.returnButtons();
            }
        });
        dialogLayer.animate().withLayer().scaleX(0.9f).scaleY(0.9f).alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
        // Repositioning stops so the dialog is not moved while it fades.
        if (layoutListener != null)
        {
            overlayLayer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if ((flags&0xFF) == 2 || (flags&0xFF) == 3)
            ViewUtils.hideKeyboard();
    }

    @Override
    void returnButtons()
    {
        // The alert is removed before alertReturned runs.
        removeAlertView();
        notifyAlertReturned();
    }
}
