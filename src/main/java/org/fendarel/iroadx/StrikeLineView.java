/*
 * Image view that, when strikeEnabled and a paint are set, draws a diagonal stroke over its image,
 * clipped to clipArea.
 */
package org.fendarel.iroadx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

class StrikeLineView extends AppCompatImageView {
	Rect clipArea;
	Paint linePaint;
	boolean strikeEnabled;

	public StrikeLineView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		if (strikeEnabled && linePaint != null) {
			// Stroke width scales with view width: 20 at 320 px, 40 at 640 px.
			linePaint.setStrokeWidth(20 * (float) getWidth() / 320.0f);

			c.save();
			c.clipRect(clipArea);
			c.drawLine(0, 0, getHeight(), getHeight(), linePaint);
			c.restore();
		}
	}
}
