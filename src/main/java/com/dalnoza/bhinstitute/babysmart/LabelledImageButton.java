package com.dalnoza.bhinstitute.babysmart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Placeholder art for the layouts' image buttons: an ImageButton (as the screens cast it) that
 * writes its android:contentDescription on its plain background, so each button shows its word.
 */
public class LabelledImageButton extends ImageButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// The size is 16 scaled pixels, so it follows the user's font-size setting as well as the
		// screen density.
		paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw draws any image first, so the label is painted over it.
		super.onDraw(canvas);
		CharSequence label = getContentDescription();
		if (label != null) {
			// Ascent is negative, so (height - ascent - descent) / 2 centres the glyph box
			// vertically: height 100, ascent -15 and descent 4 put the baseline at 55.5.
			canvas.drawText(label.toString(), getWidth() / 2f,
					(getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
