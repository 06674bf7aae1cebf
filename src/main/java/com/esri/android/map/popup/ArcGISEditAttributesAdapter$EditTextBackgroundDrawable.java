package com.esri.android.map.popup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/*
* Draws a box in the popup's background color with a line along the bottom.
* When required, the line is red and a red exclamation mark is drawn.
*/
public class ArcGISEditAttributesAdapter$EditTextBackgroundDrawable extends
		ShapeDrawable {
	final ArcGISEditAttributesAdapter adapter;

	/**
	 * In pixels, not dp.
	 */
	public static final int STROKE_WIDTH = 2;
	boolean required;

	public ArcGISEditAttributesAdapter$EditTextBackgroundDrawable(
			 ArcGISEditAttributesAdapter adapter) {
		super(new RectShape());
		this.adapter = adapter;
		required = false;
	}

	@Override
	public void draw(final Canvas canvas) {

		ArcGISPopupStyle style = (ArcGISPopupStyle) adapter.mPopup
				.getLayout().getStyle();

		// create some tools for painting
		final Paint paint = new Paint();

		// create bounds around the view
		final Rect boundRect = getBounds();

		// create a painting area
		RectF rectangle = new RectF(boundRect.left, boundRect.top,
				boundRect.right, boundRect.bottom);

		paint.setAntiAlias(true);

		// paint the view's background the same color as the popup's -- this
		// prevents other views from bleeding through
		paint.setColor(style.getPopupBackgroundColor());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectangle, paint);

		// set parameters for painting lines
		paint.setStrokeWidth(STROKE_WIDTH);
		paint.setAntiAlias(true);

		// set a red line if required, the edit field color otherwise
		if (required)
			paint.setColor(Color.RED);
		else
			paint.setColor(style.getEditFieldColor());

		paint.setStyle(Paint.Style.STROKE);

		// set the length of the accent is proportional to the height of the
		// view
		final int ACCENT_LENGTH = (boundRect.bottom - boundRect.top) / 8;

		// draw the bottom edge of the EditText, extending up the sides a
		// short amount
		canvas.drawLine(boundRect.left, boundRect.bottom - ACCENT_LENGTH,
				boundRect.left, boundRect.bottom, paint);
		canvas.drawLine(boundRect.left, boundRect.bottom, boundRect.right,
				boundRect.bottom, paint);
		canvas.drawLine(boundRect.right, boundRect.bottom, boundRect.right,
				boundRect.bottom - ACCENT_LENGTH, paint);

		// draw an exclamation mark if required
		if (required) {
			final Paint exclaimPaint = new Paint();
			exclaimPaint.setColor(Color.RED);
			exclaimPaint.setAntiAlias(true);
			exclaimPaint.setStyle(Paint.Style.STROKE);
			exclaimPaint.setTextAlign(Paint.Align.LEFT);
			exclaimPaint.setTextSize(ACCENT_LENGTH * 2);
			Typeface exclaimFont = Typeface.create(Typeface.SERIF,
					Typeface.BOLD);
			exclaimPaint.setTypeface(exclaimFont);
			canvas.drawText("!", boundRect.right - 20, boundRect.bottom
					- ACCENT_LENGTH, exclaimPaint);
		}
	}
}
