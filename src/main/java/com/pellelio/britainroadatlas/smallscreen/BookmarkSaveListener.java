package com.pellelio.britainroadatlas.smallscreen;

import android.content.DialogInterface;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.esri.core.map.Bookmark;
import com.pellelio.britainroadatlas.R;

import java.util.Locale;

/**
 * Implement DialogInterface.OnClickListener
 * to save a bookmark when the OK button of the dialog is clicked.
 */
final class BookmarkSaveListener implements DialogInterface.OnClickListener {
    
    final BookmarksActivity activity;
    
    /** The input field for a bookmark name. */
    final EditText input;
    /** JSON template of a bookmark. */
    final String jsonTemplate;
    
    /** 
     * Constructor.
     * @param bookmarksActivity The BookmarksActivity that instantiates this OnClickListener.
     * @param input The text input box provided by the dialog
     * @param jsonTemplate JSON from R.
     */
    BookmarkSaveListener(final BookmarksActivity bookmarksActivity, final EditText input, final String jsonTemplate) {
        this.activity = bookmarksActivity;
        this.input = input;
        this.jsonTemplate = jsonTemplate;
    }
    
    /**
     * Save the provided bookmark.
     * @param dialog A Dialog with a positive (Ok) and negative (Cancel) button.
     * @param which The choice made in the Dialog
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Editable value = input.getText();
        // The name is kept on the activity, where the template values are also read.
        activity.bookmarkName = value.toString();
        // An empty name shows an error toast and saves nothing, but the dialog still closes.
        if (activity.bookmarkName.length() == 0) {
             Toast.makeText(activity.context, R.string.addBookmarkNameError, Toast.LENGTH_SHORT).show(); 
        } else {
            // fill the template with the map extent and the name
            String json = String.format(Locale.UK, jsonTemplate, activity.xMax, activity.xMin, activity.yMax, activity.yMin,
                    activity.bookmarkName.replace("\\", "\\\\").replace("\"", "\\\""));
            Log.e("BOOKMARK", json);
            // A parse or save failure is only printed; the user sees no message.
            try {
                Bookmark bmk_tmp = Bookmark.fromJson(activity.jsonFactory.createJsonParser(json));
                com.pellelio.britainroadatlas.common.AppUtils.saveBookmark(activity.context, bmk_tmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on both branches, so the dialog always closes.
        dialog.dismiss();
    }

}
