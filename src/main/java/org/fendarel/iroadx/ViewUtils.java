/*
 * Static helpers that create Android views at absolute positions, plus toasts, keyboard handling,
 * click feedback and screen brightness. Most add* builders set x, y and an int-truncated size,
 * attach the view and store its bottom edge in lastBottom. Text uses AppConfig's typeface, size
 * scale and baseline offset, and can be wrapped by hand at spaces and CJK characters. VideoPlayer
 * decodes a video track onto a TextureView that ZoomPanController pans and zooms by touch, and
 * LoadingOverlay animates a spinner with timers and OverlayFadeTask.
 */
package org.fendarel.iroadx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ViewUtils
{
	static Toast				toast;
	/**
	 * Level in force before applyPendingBrightness raised it, kept for restoreBrightness; -1 when
	 * nothing is saved.
	 */
	static int					savedBrightness	= -1;
	/**
	 * Level that applyPendingBrightness raises the screen to, on the setting's 0..255 scale; -1
	 * when none is pending.
	 */
	static int					pendingBrightness	= -1;

	/**
	 * Bottom edge, y plus height truncated, of the last view placed by a builder that updates it;
	 * addImageView and addEditField do not.
	 */
	static int					lastBottom;

	static Context getActivityContext()
	{
		return Main._activity;
	}

	static GradientDrawable createCornerDrawable(int color, int corner)
	{
		return createCornerDrawableWithRadius(color, corner, AppConfig.baseSize / 4.0f);
	}

	/**
	 * Bits of corner pick the rounded corners: 1 top-left, 2 top-right, 4 bottom-right, 8
	 * bottom-left, so 9 rounds both left ones. setCornerRadii takes an x and a y radius per
	 * corner, hence the pairs.
	 */
	static GradientDrawable createCornerDrawableWithRadius(int color, int corner, float radius)
	{
		float radiusTopStart = (corner & 1) > 0 ? radius : 0;
		float radiusTopEnd = (corner & 2) > 0 ? radius : 0;
		float radiusBottomEnd = (corner & 4) > 0 ? radius : 0;
		float radiusBottomStart = (corner & 8) > 0 ? radius : 0;

		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(new float[] { radiusTopStart, radiusTopStart, radiusTopEnd, radiusTopEnd, radiusBottomEnd,
				radiusBottomEnd, radiusBottomStart, radiusBottomStart });
		drawable.setColor(color);
		return drawable;
	}

	static GradientDrawable createTopCornerDrawable(int color, int corner)
	{
		return createTopCornerDrawableWithRadius(color, corner, AppConfig.baseSize / 4.0f);
	}

	static GradientDrawable createTopCornerDrawableWithRadius(int color, int corner, float radius)
	{
		float radiusTopStart = (corner & 1) > 0 ? radius : 0;
		float radiusTopEnd = (corner & 2) > 0 ? radius : 0;

		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(new float[] { radiusTopStart, radiusTopStart, radiusTopEnd, radiusTopEnd, 0, 0, 0, 0 });
		drawable.setColor(color);
		return drawable;
	}

	static ViewGroup addColorPanel(ViewGroup parent, float x, float y, float width, float height, int color)
	{
		RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
		relativeLayout.setBackgroundColor(color);
		relativeLayout.setX(x);
		relativeLayout.setY(y);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
		relativeLayout.setLayoutParams(layoutParams);
		parent.addView(relativeLayout);
		lastBottom = (int) (y + height);

		return relativeLayout;
	}

	/**
	 * RelativeLayout that paints a rounded rectangle of its colour over its full size, beneath its
	 * own background and children.
	 */
	static class RoundedLayout extends RelativeLayout
	{
		final Paint		fillPaint;
		private final Paint	strokePaint;
		private final float	radius;
		private final int		color;

		public RoundedLayout(Context context, float radius, int color)
		{
			super(context);
			this.color = color;
			this.radius = radius;
			this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			// ViewGroups skip their own drawing by default; clearing that flag makes the framework
			// call draw.
			setWillNotDraw(false);
		}

		@Override
		public void draw(Canvas canvas)
		{
			Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			colorPaint.setColor(color);
			colorPaint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, colorPaint);
			super.draw(canvas);
		}
	}

	static ViewGroup addRoundedPanel(ViewGroup parent, float x, float y, float width, float height, float radius, int color)
	{
		RoundedLayout roundedLayout = new RoundedLayout(parent.getContext(), radius, color);
		roundedLayout.setX(x);
		roundedLayout.setY(y);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
		roundedLayout.setLayoutParams(layoutParams);
		parent.addView(roundedLayout);
		lastBottom = (int) (y + height);

		return roundedLayout;
	}

	/**
	 * Adds a button to otherButton's parent that covers it plus margin on each side, drawn above
	 * it because it is added later. Example: a measured 100x40 view at (50, 20) with margin 5
	 * gives a 110x50 button at (45, 15).
	 */
	static Button addButtonAround(View otherButton, Object tag, float margin,
			int color, View.OnTouchListener eventHandler, boolean useAnimation)
	{
		otherButton.measure(0, 0);
		ViewGroup parent = (ViewGroup) otherButton.getParent();
		float x = otherButton.getX() - margin;
		float y = otherButton.getY() - margin;
		float width = otherButton.getMeasuredWidth() + margin * 2;
		float height = otherButton.getMeasuredHeight() + margin * 2;
		return addButton(parent, tag, x, y, width, height, color, eventHandler, useAnimation);
	}

	static Button addButton(ViewGroup parent, Object tag, float x, float y, float width, float height, int color,
			View.OnTouchListener eventHandler, boolean useAnimation)
	{
		Button button;
		if (useAnimation)
			button = new PlainButton(parent.getContext());
		else
			button = new Button(parent.getContext());

		button.setTag(tag);
		button.setX(x);
		button.setY(y);
		button.setBackgroundColor(color);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
		button.setLayoutParams(layoutParams);

		parent.addView(button);
		if (eventHandler != null)
			button.setOnTouchListener(eventHandler);
		lastBottom = (int) (y + height);

		return button;
	}

	static class PlainButton extends Button
	{
		public PlainButton(Context context)
		{
			super(context);
		}
	}

	static ImageView addImageView(ViewGroup parent, Drawable drawable)
	{
		ImageView imageView = new ImageView(parent.getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageDrawable(drawable);
		parent.addView(imageView);

		return imageView;
	}

	/**
	 * One-line text field with a hint localised by Section.L. Unlike addTextView, fontSize is used
	 * as pixels without fontSizeScale, no baseline offset is applied and lastBottom stays
	 * unchanged.
	 */
	static AlertEditText addEditField(ViewGroup parent,
			int tag, float x, float y, float width, float height, float fontSize, int textColor, int bgColor)
	{
		AlertEditText editField = new AlertEditText(parent.getContext());
		editField.setX(x);
		editField.setY(y);
		editField.setTag(tag);
		editField.setMaxLines(1);
		editField.setTextColor(textColor);
		editField.setTextScaleX(AppConfig.fontLineSpacing);
		editField.setBackgroundColor(bgColor);
		editField.setInputType(InputType.TYPE_CLASS_TEXT);
		editField.setHint(Section.L("Enter Info"));
		if (AppConfig.isRtlLanguage())
			editField.setGravity(Gravity.RIGHT);
		if (AppConfig.typeface != null)
			editField.setTypeface(AppConfig.typeface);
		editField.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
		editField.setLayoutParams(layoutParams);
		parent.addView(editField);

		return editField;
	}

	static ImageView addImageResource(ViewGroup parent, int resId, float x, float y, float width, float height)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getActivityContext().getResources(), resId);
		return addImageBitmap(parent, bitmap, x, y, width, height);
	}

	/**
	 * Shows bitmap stretched to exactly width by height at (x, y) through a hardware layer; a null
	 * bitmap leaves the view empty but placed.
	 */
	static ImageView addImageBitmap(ViewGroup parent, Bitmap bitmap, float x, float y, float width, float height)
	{
		StrikeLineView strikeLineView = new StrikeLineView(parent.getContext());
		strikeLineView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		if (bitmap != null)
			strikeLineView.setImageBitmap(bitmap);
		strikeLineView.setX(x);
		strikeLineView.setY(y);
		strikeLineView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
		strikeLineView.setLayoutParams(layoutParams);
		parent.addView(strikeLineView);
		lastBottom = (int) (y + height);

		return strikeLineView;
	}

	static ImageView addScaledImageResource(ViewGroup parent, int resId, float centreX, float centreY, float scaledHeight)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getActivityContext().getResources(), resId);
		return addScaledImageBitmap(parent, bitmap, centreX, centreY, scaledHeight);
	}

	/**
	 * Fits bitmap inside the parent without enlarging it and centres it on (centreX, centreY).
	 * Width is the smaller of bitmap and parent width, height follows the aspect ratio, and a
	 * result that is too tall is clamped to the parent height. Example: 800x600 in a 400x200
	 * parent gives 400x300, then 266x200. Returns null for a null bitmap.
	 */
	static ImageView addScaledImageBitmap(ViewGroup parent, Bitmap bitmap, float centreX, float centreY, float scaledHeight)
	{
		if (bitmap == null)
			return null;

		// measures the parent if it has not been measured yet
		ViewUtils.getViewWidth(parent);
		int metricWidth = bitmap.getWidth();
		int metricHeight = bitmap.getHeight();
		int imageWidth = Math.min(metricWidth, ViewUtils.getViewWidth(parent));
		int imageHeight = imageWidth * metricHeight / metricWidth;
		if (imageHeight > ViewUtils.getViewHeight(parent))
		{
			imageHeight = ViewUtils.getViewHeight(parent);
			imageWidth = metricWidth * imageHeight / metricHeight;
		}
		ImageView imageView = ViewUtils.addImageBitmap(parent, bitmap, centreX - imageWidth / 2.0f,
				centreY - imageHeight / 2.0f, imageWidth, imageHeight);

		if (scaledHeight != 0 && scaledHeight != imageHeight)
		{
			float scale = scaledHeight / imageHeight;
			imageView.setScaleX(scale);
			imageView.setScaleY(scale);
		}

		lastBottom = (int) (centreY + imageHeight / 2);
		return imageView;
	}

	static TextView addSingleLineText(ViewGroup parent, String text, float x, float y, float fontSize, int textColor,
			int alignment)
	{
		return ViewUtils.addTextView(parent, text, x, y, fontSize, 0, 1.2f, textColor, alignment);
	}

	static TextView addTextViewWithLineSpacing(ViewGroup parent, String text, float x, float y, float fontSize, float width,
			int textColor, int alignment)
	{
		return ViewUtils.addTextView(parent, text, x, y, fontSize, width, 1.2f, textColor, alignment);
	}

	// alignment: low bits 1 = centre, 2 = right; 0x300 wraps the text to the width, 0x200 keeps only the first line
	static TextView addTextView(ViewGroup parent, String text, float x, float y, float fontSize, float width,
			float lineSpacing, int textColor, int alignment)
	{
		TextView textView = new TextView(parent.getContext());

		if (AppConfig.typeface != null)
			textView.setTypeface(AppConfig.typeface);
		textView.setText(text.replace("|", "\n"));
		// Drawn at fontSize times AppConfig.fontSizeScale pixels, while the y offset and
		// lastBottom use the unscaled fontSize.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppConfig.fontSizeScale * fontSize);
		textView.setTextScaleX(AppConfig.fontLineSpacing);
		textView.setIncludeFontPadding(false);
		textView.setLineSpacing(0, lineSpacing);

		// setWidth fixes the view at exactly width pixels. Either bit 0x100 or 0x200 starts the
		// wrapping, and both are ignored without a width.
		if (width != 0)
		{
			textView.setWidth((int) width);
			if ((alignment & 0x300) != 0)
				wrapTextToWidth(textView, width, (alignment & 0x200) != 0);
		}

		// For alignment 1 or 2, x is an anchor: the view moves left by half or all of its measured
		// width, so 120 px of text at x 200 with alignment 1 starts at 140. Other nonzero low
		// values keep x but still set right gravity.
		int horAlignment = alignment & 0xf;
		if (horAlignment > 0)
		{
			textView.measure(0, 0);
			if (horAlignment == 1)
				x -= textView.getMeasuredWidth() / 2.0f;
			else if (horAlignment == 2)
				x -= textView.getMeasuredWidth();
			textView.setGravity(horAlignment == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT);
		}

		textView.setX(x);
		ViewUtils.positionTextY(textView, y, fontSize);
		textView.setTextColor(textColor);
		parent.addView(textView);
		lastBottom = (int) (y + fontSize);

		return textView;
	}

	/**
	 * Breaks the text into lines that fit maxWidth pixels in the view's paint. Each round counts
	 * the characters that fit and ends the line at an earlier '\n'. When the cut falls inside a
	 * word, it steps back to a break point instead. It then trims the line and repeats on the
	 * rest.
	 */
	static void wrapTextToWidth(TextView textView, float maxWidth, boolean singleLine)
	{
		Paint paint = textView.getPaint();
		List<String> lines = new ArrayList<>();
		String text = (String) textView.getText();
		while (text.length() > 0)
		{
			int count = paint.breakText(text, true, maxWidth, null);

			boolean newLine = false;
			int breakIndex = count;
			int newLineIndex = text.indexOf("\n");
			if (newLineIndex < 0 || newLineIndex >= breakIndex)
			{
				if (breakIndex > 0 && breakIndex < text.length() && !isBreakChar(text.charAt(breakIndex)))
				{
					// \p{Punct} matches ASCII punctuation only. Example: 'ab cd ef,' cut before
					// the comma at index 8 walks past 'ef', skips the space, passes 'cd' and stops
					// at index 3, so the line is 'ab' and 'cd ef,' moves on. Reaching the start
					// keeps the cut.
					if (String.valueOf(text.charAt(breakIndex)).matches("[\\p{Punct}]"))
					{
						// keep the punctuation with the word before it: step back over two word boundaries
						boolean skippedBreak = false;
						int i = breakIndex;
						while (i > 0)
						{
							if (!isBreakChar(text.charAt(i - 1)))
							{
								i--;
								continue;
							}
							if (!skippedBreak)
							{
								skippedBreak = true;
								i--;
								continue;
							}
							break;
						}
						if (i > 0)
							breakIndex = i;
					}
					else
					{
						// break after the last space or CJK character within the length
						int i = breakIndex;
						// Example: 'hello world' cut at index 8 walks back to index 6, giving
						// 'hello' and 'world'; reaching index 0 keeps the cut.
						while (i > 0 && !isBreakChar(text.charAt(i - 1)))
							i--;
						if (i > 0)
							breakIndex = i;
					}
				}
			}
			else
			{
				newLine = true;
				breakIndex = newLineIndex;
			}

			int breakLength = breakIndex + (newLine ? 1 : 0);
			// Zero only when not even one character fits and no '\n' comes first; the loop then
			// stops and the rest of the text is dropped.
			if (breakLength < 1)
				break;

			lines.add(text.substring(0, breakIndex).trim());
			text = text.substring(breakLength);
		}

		textView.setText(singleLine ? (lines.isEmpty() ? "" : lines.get(0)) : TextUtils.join("\n", lines));
	}

	private static boolean isBreakChar(char c)
	{
		return Character.isSpaceChar(c) || isCjkOrHangul(c);
	}

	private static boolean isCjkOrHangul(int codepoint)
	{
		Character.UnicodeBlock[] blocks = new Character.UnicodeBlock[] {
				Character.UnicodeBlock.HANGUL_JAMO,
				Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_A,
				Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B,
				Character.UnicodeBlock.HANGUL_SYLLABLES,
				Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
				Character.UnicodeBlock.HIRAGANA,
				Character.UnicodeBlock.KATAKANA,
				Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS,
				Character.UnicodeBlock.CJK_COMPATIBILITY,
				Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS,
				Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
				Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT,
				Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT,
				Character.UnicodeBlock.CJK_STROKES,
				Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
				Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
				Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
				Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B,
				Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C,
				Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D,
				Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS,
				Character.UnicodeBlock.ENCLOSED_IDEOGRAPHIC_SUPPLEMENT,
				Character.UnicodeBlock.KANGXI_RADICALS,
				Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS,
		};

		Character.UnicodeBlock currentBlock = Character.UnicodeBlock.of(codepoint);
		for (Character.UnicodeBlock block : blocks)
			if (block.equals(currentBlock))
				return true;
		return false;
	}

	static void positionTextY(TextView textView, float y, float fontSize)
	{
		if (textView != null)
			textView.setY(y + fontSize * AppConfig.fontBaselineOffset);
	}

	static void toggleKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	static void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(Main._activity._viewTop.getWindowToken(), 0);
	}

	static void playClickFeedback()
	{
		Main._activity._viewTop.playSoundEffect(SoundEffectConstants.CLICK);
		Main._activity._viewTop.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	static TextView setTagTextAligned(ViewGroup parent, int tag, String text, int alignment)
	{
		if (parent == null)
			return null;
		TextView textView = parent.findViewWithTag(tag);
		return setTextAligned(textView, text, alignment);
	}

	// alignment: 1 keeps the centre, 2 keeps the right edge
	static TextView setTextAligned(TextView textView, String text, int alignment)
	{
		if (textView == null)
			return null;

		textView.measure(0, 0);
		int lastWidth = textView.getMeasuredWidth();
		textView.setText(text);
		textView.measure(0, 0);
		if (alignment > 0)
		{
			float x = textView.getX();
			if (alignment == 1)
				x += (lastWidth - textView.getMeasuredWidth()) / 2.0f;
			else if (alignment == 2)
				x += lastWidth - textView.getMeasuredWidth();
			textView.setX(x);
		}

		return textView;
	}

	static void setViewBounds(View view, float x, float y, float width, float height)
	{
		if (view == null)
			return;

		view.setX(x);
		view.setY(y);
		view.getLayoutParams().width = (int) width;
		view.getLayoutParams().height = (int) height;
	}

	static void removeViewsByTag(ViewGroup parent, int tag)
	{
		do
		{
			View view = parent.findViewWithTag(tag);
			if (view == null)
				break;
			ViewGroup oldParent = (ViewGroup) view.getParent();
			if (oldParent != null)
				oldParent.removeView(view);
		} while (true);
	}

	/**
	 * A measured width of 0 is taken as never measured and triggers an unspecified measure; the
	 * result includes translationY, since getY does.
	 */
	static int getViewBottom(View view)
	{
		if (view.getMeasuredWidth() == 0)
			view.measure(0, 0);
		return (int) view.getY() + view.getMeasuredHeight();
	}

	static int getViewTop(View view)
	{
		if (view.getMeasuredWidth() == 0)
			view.measure(0, 0);
		return (int) view.getY();
	}

	static int getViewWidth(View view)
	{
		if (view.getMeasuredWidth() == 0)
			view.measure(0, 0);
		return view.getMeasuredWidth();
	}

	static int getViewHeight(View view)
	{
		if (view.getMeasuredWidth() == 0)
			view.measure(0, 0);
		return view.getMeasuredHeight();
	}

	/**
	 * Largest width with the ratio raletiveWidth:relativeHeight that fits the laid-out size. At
	 * 16:9 a 1000x500 view is too short for 1000 (562.5 > 500), so the width is 500*16/9 = 888; an
	 * 800x600 view keeps 800. Before layout the result is 0.
	 */
	static int computeFittedWidth(View view, float raletiveWidth, float relativeHeight)
	{
		if (view == null)
			return 0;

		int fittedWidth = view.getWidth();
		int fittedHeight = view.getHeight();
		if (fittedWidth * relativeHeight / raletiveWidth > fittedHeight)
			fittedWidth = (int) (fittedHeight * raletiveWidth / relativeHeight);

		return fittedWidth;
	}

	static int computeFittedHeight(View view, float raletiveWidth, float relativeHeight)
	{
		if (view == null)
			return 0;

		int fittedWidth = view.getWidth();
		int fittedHeight = view.getHeight();
		if (fittedWidth * relativeHeight / raletiveWidth <= fittedHeight)
			fittedHeight = (int) (fittedWidth * relativeHeight / raletiveWidth);

		return fittedHeight;
	}

	/**
	 * Always posts, even from the main thread, so the task runs after the current message rather
	 * than immediately.
	 */
	static void runOnUiThread(Runnable task)
	{
		new Handler(Looper.getMainLooper()).post(task);
	}

	static void runOnUiThreadDelayed(Runnable task, long delayMillis)
	{
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
	}

	static void runInBackground(Runnable task)
	{
		new Thread(task).start();
	}

	/**
	 * Writes savedBrightness back only while the screen is still at pendingBrightness, so a level
	 * changed since then is left alone. Example: 80 raised to 200 returns to 80, but at 150
	 * nothing happens.
	 */
	static void restoreBrightness()
	{
		if (pendingBrightness == getScreenBrightness())
			setScreenBrightness(savedBrightness);
	}

	/**
	 * Only raises the level: pending 200 over current 80 saves 80 and sets 200, while a pending
	 * value at or below the current one clears both fields to -1.
	 */
	static void applyPendingBrightness()
	{
		int currentBrightness = ViewUtils.getScreenBrightness();
		if (pendingBrightness > currentBrightness)
		{
			savedBrightness = currentBrightness;
			setScreenBrightness(pendingBrightness);
		}
		else
			pendingBrightness = savedBrightness = -1;
	}

	/**
	 * Clamps first, so 300 writes 255. Failures, such as lacking permission to change system
	 * settings, are swallowed and the setting stays as it was.
	 */
	static void setScreenBrightness(int brightness)
	{
		try
		{
			Settings.System.putInt(getActivityContext().getContentResolver(), "screen_brightness",
					Math.max(0, Math.min(255, brightness)));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Falls back to 255 when the setting cannot be read, so applyPendingBrightness then skips any
	 * pending level of 255 or less and clears both fields.
	 */
	static int getScreenBrightness()
	{
		try
		{
			return Settings.System.getInt(getActivityContext().getContentResolver(), "screen_brightness");
		}
		catch (Exception e)
		{
			return 255;
		}
	}

	static float distance(float x1, float y1, float x2, float y2)
	{
		return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
	}

	static void showToast(String message)
	{
		ViewUtils.cancelToast();
		toast = Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	static void cancelToast()
	{
		if (toast != null)
		{
			toast.cancel();
			toast = null;
		}
	}

	/**
	 * Whole hours, minutes and seconds, with leftover milliseconds dropped; hours appear only when
	 * nonzero. Example: 3,725,000 ms gives 1:02:05 and 65,999 ms gives 1:05.
	 */
	static String formatDuration(long millis)
	{
		long seconds = (millis / 1000) % 60;
		long minutes = (millis / 1000 / 60) % 60;
		long hours = millis / 1000 / 3600;

		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		else
			return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Decodes one video track of videoUri onto a TextureView in container. The decoder opens once
	 * the surface exists. Playback decodes a frame and advances the extractor, reposting itself
	 * each frame interval on the main thread while looping is set. Seeking jumps to a sync sample
	 * and can decode with non-key frames hidden up to the target.
	 */
	static class VideoPlayer
	{
		final String				videoUri;
		final ViewGroup			container;
		final TextureView			textureView;
		final ZoomPanController	zoomController;
		List<Integer>				videoTracks;
		int						trackIndex;
		MediaExtractor			extractor;
		MediaCodec				codec;
		Surface					surface;
		boolean					ready;
		/**
		 * Set once a key-frame output arrives; until then non-key output is dropped and
		 * decodeFrames keeps going.
		 */
		boolean					keyFrameSeen;
		/**
		 * True while a playNextFrame post is pending, so ensureFrameLoop starts no second loop.
		 */
		boolean					frameScheduled;
		long						durationMs;
		long						frameIntervalMs;
		int						frameRate;
		boolean					looping;

		/**
		 * Unselects every track while scanning, so only the one openVideo selects is read; returns
		 * 0 without an extractor.
		 */
		int getVideoTrackCount()
		{
			if (extractor == null)
				return 0;
			if (videoTracks == null)
			{
				videoTracks = new ArrayList<>();
				for (int t = 0, trackCount = extractor.getTrackCount(); t < trackCount; t++)
				{
					extractor.unselectTrack(t);
					MediaFormat format = extractor.getTrackFormat(t);
					if (format.getString(MediaFormat.KEY_MIME).contains("video/"))
						videoTracks.add(t);
				}
			}

			return videoTracks.size();
		}

		boolean isEndOfStream()
		{
			return (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
		}

		void nextVideoTrack()
		{
			trackIndex++;
			openVideo();
		}

		/**
		 * Reposts itself on the view until the TextureView has a SurfaceTexture. It then makes the
		 * view fill the container, resets the zoom and opens the video.
		 */
		void initializeOnSurface()
		{
			if (textureView.getSurfaceTexture() == null)
			{
				textureView.post(this::initializeOnSurface);
				return;
			}

			textureView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			zoomController.applyTransform(true);

			openVideo();
		}

		/**
		 * Reopens from scratch, releasing any previous decoder first. Any failure, including a
		 * format without frame rate or duration or a frame rate of 0, releases everything and
		 * leaves ready false. With no video track the extractor stays open but ready stays false,
		 * so decoding and seeking do nothing.
		 */
		void openVideo()
		{
			if (textureView.getSurfaceTexture() == null)
			{
				textureView.post(this::openVideo);
				return;
			}

			releaseDecoder();

			extractor = new MediaExtractor();
			Uri uri = Uri.parse(videoUri);
			try
			{
				extractor.setDataSource(Main._activity, uri, null);

				int videoTrackCount = getVideoTrackCount();
				if (videoTrackCount > 0)
				{
					if (trackIndex >= videoTrackCount)
						trackIndex = 0;
					int videoTrackIndex = videoTracks.get(trackIndex);
					MediaFormat format = extractor.getTrackFormat(videoTrackIndex);

					codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
					codec.configure(format, surface = new Surface(textureView.getSurfaceTexture()), null, 0);
					codec.start();

					extractor.selectTrack(videoTrackIndex);
					frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
					// Duration arrives in microseconds; the interval uses integer division, so 30
					// fps gives 33 ms.
					durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000;
					frameIntervalMs = 1000 / frameRate;
					ready = true;
					ensureFrameLoop();
				}
			}
			catch (Exception e)
			{
				releaseDecoder();
			}
		}

		/**
		 * Clearing ready first makes decodeFrames and seekTo return early. The codec is stopped
		 * before release, and the Surface is released after the codec that drew into it.
		 */
		void releaseDecoder()
		{
			ready = false;
			if (extractor != null)
			{
				extractor.release();
				extractor = null;
			}
			if (codec != null)
			{
				codec.stop();
				codec.release();
				codec = null;
			}
			if (surface != null)
			{
				surface.release();
				surface = null;
			}
		}

		/**
		 * Returns false when not ready or when the next sample is flagged end of stream. Otherwise
		 * it feeds the codec without blocking for at most 1024 rounds. An output buffer flagged as
		 * a key frame is always rendered and sets keyFrameSeen, which ends the call. Other output
		 * is rendered only when keyFrameSeen is already set and render is true.
		 */
		boolean decodeFrames(boolean render)
		{
			if (!ready)
				return false;

			for (int retries = 0; retries < 1024; retries++)
			{
				// The extractor is not advanced here; playNextFrame and seekTo advance it between
				// calls.
				int sampleFlags = extractor.getSampleFlags();
				if ((sampleFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					return false;

				int inputIndex = codec.dequeueInputBuffer(0);
				if (inputIndex >= 0)
				{
					ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
					int sampleSize = extractor.readSampleData(inputBuffer, 0);
					codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), sampleFlags);
				}

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
				if (outputIndex >= 0)
				{
					boolean keyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					codec.releaseOutputBuffer(outputIndex, keyFrame || (keyFrameSeen && render));
					if (keyFrame)
						keyFrameSeen = true;
					if (keyFrameSeen)
						return true;
				}
			}

			return true;
		}

		/**
		 * Clears keyFrameSeen so non-key output stays hidden until a key frame decodes, then jumps
		 * to the closest sync sample; 5000 ms is 5,000,000 µs. With accurately set, it decodes
		 * sample by sample, rendering only key frames, until the target time. It then restarts the
		 * frame loop if idle.
		 */
		void seekTo(long timeMs, boolean accurately)
		{
			if (!ready)
				return;

			keyFrameSeen = false;
			long timeUs = timeMs * 1000;
			extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			if (accurately)
				while (!isEndOfStream() && extractor.getSampleTime() < timeUs)
				{
					decodeFrames(false);
					extractor.advance();
				}
			ensureFrameLoop();
		}

		void ensureFrameLoop()
		{
			if (!frameScheduled)
				playNextFrame();
		}

		/**
		 * Shows a frame and, while looping, posts itself again after frameIntervalMs and advances
		 * to the next sample. When decodeFrames reports nothing or looping is off, frameScheduled
		 * turns false and ensureFrameLoop can restart the loop.
		 */
		void playNextFrame()
		{
			boolean schedule = false;
			if (decodeFrames(true) && looping)
			{
				schedule = true;
				ViewUtils.runOnUiThreadDelayed(this::playNextFrame, frameIntervalMs);
				extractor.advance();
			}
			frameScheduled = schedule;
		}

		/**
		 * The zoom controller takes over the container's touch listener; opening the video waits
		 * for the surface.
		 */
		VideoPlayer(ViewGroup container, String videoUri, Runnable onClick)
		{
			this.videoUri = videoUri;
			this.container = container;
			this.textureView = new TextureView(Main._activity);
			this.container.addView(textureView);

			this.zoomController = new ZoomPanController(Main._activity, this.container, this.textureView, onClick);

			initializeOnSurface();
		}
	}

	/**
	 * Dimmed overlay with a spinning image, built lazily by OverlayFadeTask. Two Timer threads
	 * drive it: spinTimer moves the spinner every 20 ms while shown, and fadeTimer checks every
	 * 100 ms whether to fade. View work is posted to the UI thread.
	 */
	static class LoadingOverlay
	{
		final Context	context;
		final ViewGroup	parent;
		ViewGroup		overlayLayout;
		/**
		 * Set during a fade animation, so fade-timer runs in between do nothing.
		 */
		boolean			fading;
		boolean		spinnerEnabled;
		Timer			spinTimer;
		Timer			fadeTimer;

		/**
		 * Always stops the running spin timer, and starts a new one only when visible and
		 * spinnerEnabled are both true.
		 */
		void updateSpinner(boolean visible)
		{
			if (spinTimer != null)
			{
				spinTimer.cancel();
				spinTimer = null;
			}

			if (visible && spinnerEnabled)
			{
				spinTimer = new Timer();
				spinTimer.schedule(new TimerTask()
					{
						private void spin()
						{
							long time = System.currentTimeMillis() % 1000;

							View spinner = overlayLayout.findViewWithTag(10);
							if (spinner != null)
							{
								spinner.setX((parent.getWidth()- AppConfig.cellHeight) / 2.0f);
								spinner.setY((parent.getHeight() - AppConfig.cellHeight) / 2.0f);
								// Integer steps, 12 per second of 30 degrees each: time 500 gives
								// 6, so 180 degrees.
								spinner.setRotation(12 * time / 1000 * 30);
								// & binds after the division, so the step 0..47 cycles 0 to 3 and
								// alpha ticks 1, 0.97, 0.94, 0.91; time 530 gives 25 & 3 = 1.
								spinner.setAlpha(1 - (time * 48 / 1000 & 3) * 0.03f);
							}
						}

						@Override
						public void run()
						{
							if (overlayLayout != null)
								overlayLayout.post(this::spin);
						}
					}, 0, 20);
			}
		}

		/**
		 * Cancels the previous fade timer and updates the spinner. Hiding stops there; showing
		 * runs a fade task every 100 ms whose direction follows spinnerEnabled.
		 */
		void setVisibleAnimated(boolean visible)
		{
			if (fadeTimer != null)
			{
				fadeTimer.cancel();
				fadeTimer = null;
			}

			updateSpinner(visible);

			if (!visible)
				return;
			fadeTimer = new Timer();
			fadeTimer.schedule(new OverlayFadeTask(this, visible), 0, 100);
		}

		void setSpinnerEnabled(boolean enabled)
		{
			spinnerEnabled = enabled;
		}

		LoadingOverlay(Context context, ViewGroup parent)
		{
			this.context = context;
			this.parent = parent;
		}
	}

	/**
	 * Pans and zooms target from touches on container. The target keeps the largest 16:9 size that
	 * fits the container and scales about its top-left corner. anchorX and anchorY hold the
	 * unscaled content point under the focus (lastX, lastY), so x is lastX minus anchorX times
	 * scale. Pinch, drag and taps share these fields.
	 */
	static class ZoomPanController
	{
		final View			target;
		final ViewGroup		container;
		final Context		context;
		float				scale;
		float				lastX;
		float				lastY;
		final ScaleGestureDetector	scaleDetector;
		float				anchorX;
		float				anchorY;

		/**
		 * Keeps a larger target covering the container, with offset at most 0 and the far edge not
		 * inside; a smaller one is centred. Container 1000, length 1600: 100 becomes 0 and -800
		 * becomes -600; length 800 gives 100.
		 */
		float clampOffset(float offset, float scaledLength, float containerLength)
		{
			if (scaledLength > containerLength)
			{
				if (offset > 0)
					offset = 0;
				if (offset + scaledLength < containerLength)
					offset = containerLength - scaledLength;
			}
			else
				offset = (containerLength - scaledLength) / 2.0f;

			return offset;
		}

		/**
		 * Reads scale from the view, picking up what an animation left there. Example: view at x
		 * 100, scale 2, finger at 300 gives anchorX 100.
		 */
		void beginGesture(float x, float y)
		{

			lastX = x;
			lastY = y;

			scale = target.getScaleX();

			anchorX = (lastX - target.getX()) / scale;
			anchorY = (lastY - target.getY()) / scale;
		}

		/**
		 * reset means scale 1 and zero anchors, so clamping centres the view: in a 1000x500
		 * container it is 888x500 at (56, 0).
		 */
		void applyTransform(boolean reset)
		{
			int containerWidth = container.getWidth();
			int containerHeight = container.getHeight();
			int videoWidth = ViewUtils.computeFittedWidth(container, 16, 9);
			int videoHeight = ViewUtils.computeFittedHeight(container, 16, 9);

			if (reset)
			{
				scale = 1.0f;
				anchorX = anchorY = lastX = lastY = 0.0f;
			}

			target.setScaleX(scale);
			target.setScaleY(scale);

			float scaledWidth = videoWidth * scale;
			float scaledHeight = videoHeight * scale;
			// Continuing beginGesture's example, scale 3 with the finger at 300 puts x at 300 -
			// 100*3 = 0, keeping the point under the finger.
			float x = lastX - anchorX * scale;
			float y = lastY - anchorY * scale;
			x = clampOffset(x, scaledWidth, containerWidth);
			y = clampOffset(y, scaledHeight, containerHeight);

			ViewUtils.setViewBounds(target, x, y, videoWidth, videoHeight);
		}

		ZoomPanController(Context context, ViewGroup container, View target, Runnable onClick)
		{
			this.context = context;
			this.container = container;
			this.target = target;

			target.setPivotX(0.0f);
			target.setPivotY(0.0f);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener()
				{
					// Runs after an animation, as do resetFromZoomOut and resetFromZoomIn:
					// beginGesture(0, 0) re-derives scale and anchor from where the view ended, so
					// the next transform keeps it there.
					private void resetGesture()
					{
						beginGesture(0, 0);
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector)
					{
						lastX = detector.getFocusX();
						lastY = detector.getFocusY();
						scale *= detector.getScaleFactor();
						applyTransform(false);
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector)
					{
						beginGesture(detector.getFocusX(), detector.getFocusY());
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector)
					{
						if (target.getScaleX() < 1)
							target.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200)
								.x((container.getWidth() - ViewUtils.computeFittedWidth(container, 16, 9)) / 2.0f)
								.y((container.getHeight() - ViewUtils.computeFittedHeight(container, 16, 9)) / 2.0f)
								.withEndAction(this::resetGesture);
					}
				});

			container.setOnTouchListener(new View.OnTouchListener()
				{
					boolean	pinching;
					boolean	dragging;
					Timer		tapTimer;

					private void resetFromZoomOut()
					{
						beginGesture(0, 0);
					}

					private void resetFromZoomIn()
					{
						beginGesture(0, 0);
					}

					void cancelTapTimer()
					{
						if (tapTimer != null)
						{
							tapTimer.cancel();
							tapTimer = null;
						}
					}

					@Override
					public boolean onTouch(View view, MotionEvent event)
					{
						if (view != container)
							return false;

						// Events with several pointers go to the detector, and pinching stays set
						// until the next ACTION_DOWN, so the moves and lift that end a pinch
						// neither drag nor tap.
						if (event.getPointerCount() > 1)
						{
							scaleDetector.onTouchEvent(event);
							pinching = true;
							return true;
						}

						switch (event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								pinching = false;
								dragging = false;
								beginGesture(event.getX(), event.getY());
								break;
							case MotionEvent.ACTION_MOVE:
								if (pinching)
									break;

								float x = event.getX();
								float y = event.getY();

								// Dragging starts past 5 times AppConfig.scaledDensity pixels on
								// either axis from touch-down; anchoring again there avoids a jump
								// by that distance.
								if (!dragging)
								{
									if (Math.abs(x - lastX) > AppConfig.scaledDensity * 5
											|| Math.abs(y - lastY) > AppConfig.scaledDensity * 5)
									{
										beginGesture(x, y);
										dragging = true;
									}
									else
										break;
								}

								lastX = x;
								lastY = y;
								applyTransform(false);
								break;
							case MotionEvent.ACTION_UP:
								if (dragging || pinching)
									break;

								// A first tap starts the 400 ms single-tap timer; a second tap
								// before it fires cancels it and toggles the zoom.
								if (tapTimer == null)
								{
									tapTimer = new Timer();
									tapTimer.schedule(new TimerTask()
										{
											@Override
											public void run()
											{
												// The timer field is read and cleared on the UI thread only: a
												// second tap that came first has cleared it and takes the zoom.
												ViewUtils.runOnUiThread(() ->
												{
													if (tapTimer == null)
														return;
													cancelTapTimer();
													if (onClick != null)
														onClick.run();
												});
											}
										}, 400);
								}
								else
								{
									cancelTapTimer();

									float containerWidth = container.getWidth();
									float containerHeight = container.getHeight();
									float videoWidth = ViewUtils.computeFittedWidth(container, 16, 9);
									float videoHeight = ViewUtils.computeFittedHeight(container, 16, 9);

									float scaledWidth = target.getWidth();
									float scaledHeight = target.getHeight();

									ViewPropertyAnimator animator;
									Runnable action;
									if (target.getScaleX() > 1)
									{
										animator = target.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200)
												.x((containerWidth - videoWidth) / 2.0f)
												.y((containerHeight - videoHeight) / 2.0f);
										action = this::resetFromZoomOut;
									}
									else
									{
										// Zooms to 4x with the tapped point at the container
										// centre, clamped like a drag. Container 1000 wide, target
										// 888 wide at x 56, tap at 500: x = 500 - 444*4 = -1276.
										final float toScale = 4.0f;
										animator = target.animate().scaleX(toScale).scaleY(toScale).setDuration(200)
												.x(clampOffset(containerWidth / 2.0f
														- (event.getX() - target.getX()) * toScale, scaledWidth * toScale,
														containerWidth))
												.y(clampOffset(containerHeight / 2.0f
														- (event.getY() - target.getY()) * toScale, scaledHeight * toScale,
														containerHeight));
										action = this::resetFromZoomIn;
									}
									animator.withEndAction(action);
								}
								break;
						}

						return true;
					}
				});
		}
	}
}
