package com.esri.android.map.popup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/*
* A background like the EditText one, with a filled triangle accenting the
* lower right corner.
*/
public class ArcGISEditAttributesAdapter$SpinnerBackgroundDrawable extends
		ArcGISEditAttributesAdapter$EditTextBackgroundDrawable {
	final ArcGISEditAttributesAdapter adapter2;

	protected ArcGISEditAttributesAdapter$SpinnerBackgroundDrawable(
			ArcGISEditAttributesAdapter adapter) {
		super(adapter);
		this.adapter2 = adapter;
	}

	@Override
	public void draw(final Canvas canvas) {
		// create some tools for painting
		ArcGISPopupStyle style = (ArcGISPopupStyle) adapter2.mPopup
				.getLayout().getStyle();

		final Paint paint = new Paint();

		// create bounds around the view
		Rect boundRect = getBounds();

		// draw the EditText background
		super.draw(canvas);

		// create a path for the triangle used on the right
		Path path = new Path();

		// turn on fill
		paint.setStyle(Paint.Style.FILL);

		// paint the triangle red if a value is required
		paint.setColor(required ? Color.RED : style.getEditFieldColor());

		// The triangle legs scale with height. For example, 60 px gives 18 px legs, and the 2 px
		// inset keeps the triangle inside the stroke.
		final int ACCENT_LENGTH = ((boundRect.bottom - boundRect.top) / 3) - 2;

		// draw a triangle on the bottom right corner
		path.moveTo(boundRect.right - 2, boundRect.bottom - 2);
		path.lineTo(boundRect.right - 2, boundRect.bottom - ACCENT_LENGTH);
		path.lineTo(boundRect.right - ACCENT_LENGTH, boundRect.bottom - 2);
		path.close();
		canvas.drawPath(path, paint);
	}

}
