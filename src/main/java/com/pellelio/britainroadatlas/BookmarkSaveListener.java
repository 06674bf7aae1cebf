/*
 * Handles the confirm button of a bookmark-naming dialog. It reads the typed name and takes the
 * map view's current extent. It fills a JSON template with the extent's four bounds and the
 * escaped name, parses that into a Bookmark and passes it to AppUtils.saveBookmark. An empty name
 * only shows an error toast. Any failure while building or saving shows the no-map toast, and the
 * dialog is dismissed in every case.
 */
package com.pellelio.britainroadatlas;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Bookmark;
import com.pellelio.britainroadatlas.common.AppUtils;

import java.util.Locale;

final class BookmarkSaveListener implements DialogInterface.OnClickListener {

	final BritainRoadAtlasActivity activity;
	final EditText nameInput;
	final String nameFormat;

	BookmarkSaveListener(BritainRoadAtlasActivity activity, EditText nameInput, String nameFormat) {
		this.activity = activity;
		this.nameInput = nameInput;
		this.nameFormat = nameFormat;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		String bookmarkName = nameInput.getText().toString();
		if (bookmarkName.length() == 0) {
			Toast toast = Toast.makeText(activity.context, R.string.addBookmarkNameError, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			try {
				Polygon mapExtent = activity.mapView.getExtent();
				Envelope env = new Envelope();
				// queryEnvelope fills env with the extent polygon's bounding box, which supplies
				// the minimum and maximum X and Y read below.
				mapExtent.queryEnvelope(env);
				// nameFormat must take its arguments in this order: xMax, xMin, yMax, yMin, name. The
				// numbers are JSON, so they take a decimal point whatever the device's language.
				String data = String.format(Locale.UK, nameFormat, env.getXMax(), env.getXMin(), env.getYMax(),
						env.getYMin(), bookmarkName.replace("\\", "\\\\").replace("\"", "\\\""));
				Bookmark newBookmark = Bookmark.fromJson(activity.jsonFactory.createJsonParser(data));
				AppUtils.saveBookmark(activity.context, newBookmark);
			} catch (Exception ex) {
				Toast.makeText(activity.context, R.string.noMap, Toast.LENGTH_SHORT).show();
				ex.printStackTrace();
			}
		}

		dialog.dismiss();
	}

}
