package com.pellelio.britainroadatlas.smallscreen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.pellelio.britainroadatlas.BritainRoadAtlasActivity;
import com.pellelio.britainroadatlas.R;
import com.pellelio.britainroadatlas.fragments.BookmarksFragment;
import com.pellelio.britainroadatlas.fragments.LocationSettingsListener;

import org.codehaus.jackson.JsonFactory;

/**
 * Activity that shows the bookmarks on small screens.
 */
public class BookmarksActivity extends AppCompatActivity implements LocationSettingsListener {

    /** Bounding box of the map extent. */
    Double xMin, xMax, yMin, yMax;
    /** Name of the bookmark being added. **/
    String bookmarkName = "";
    /** Context of this activity. */
    Context context;
    /** Factory for parsing bookmark JSON. **/
    JsonFactory jsonFactory;
    
    /** Close the Bookmarks Activity. */
    @Override
    public final void close() {
        this.finish();
    }
    
    /** The bookmarks list shows no setting, so a settings change needs nothing applied here. */
    @Override
    public final void onSettingsChanged() {
    }

    /**
     * Called by the add bookmark button.
     * @param view The button clicked to prompt a dialog to add location name and save it as bookmark.
     */
    public void onAddBookamrkClicked(final View view) {
        // The template is filled later in the order xMax, xMin, yMax, yMin, name.
        String bookmarkTmpl = getResources().getString(R.string.bookmarkJSON);
        EditText input = new EditText(context);
        input.setHint(getResources().getString(R.string.boomarkName));
        // OK saves through BookmarkSaveListener; Cancel only dismisses.
        new AlertDialog.Builder(context).setTitle(R.string.addBookmark)
                .setMessage(R.string.addBookmarkMsg).setView(input)
                .setPositiveButton(R.string.ok, new BookmarkSaveListener(this, input, bookmarkTmpl))
                .setNegativeButton("Cancel", new DialogDismissListener(this)).show();
    }

    /**
     * Tracks the orientation; on a switch to landscape with a large layout,
     * this Activity is closed.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a large layout, switching to landscape closes this activity after setting the shared
        // flags and ending any open action mode.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (BritainRoadAtlasActivity.isLargeLayout) {
                BritainRoadAtlasActivity.isLandscape = true;
                BritainRoadAtlasActivity.openBookmarksOnResume = true;
                if (BritainRoadAtlasActivity.currentActionMode != null) BritainRoadAtlasActivity.currentActionMode.finish();
                this.finish();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait only updates the flag; the activity stays open.
            BritainRoadAtlasActivity.isLandscape = false;
        }
    }

    /** 
     * Call the BookmarkFragment during onCreate. 
     * @param savedInstanceState The savedInstance bundle 
     * */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be present, or the calls below fail; a missing key reads as 0.0.
        Bundle extras = getIntent().getExtras();
        xMin = extras.getDouble("xMin"); // xLeft
        xMax = extras.getDouble("xMax"); // xRight
        yMin = extras.getDouble("yMin"); // yBottom
        yMax = extras.getDouble("yMax"); // yTop;
        // Set before any dialog is built, since the dialogs and toasts use it.
        context = this;
        jsonFactory = new JsonFactory();
        // The layout must supply fragmentContainer; the toolbar is optional.
        this.setContentView(R.layout.activity_smallscreen);
        // set up the toolbar at the UI level
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle(R.string.bookmarks);
            this.setSupportActionBar(mToolbar);
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            mToolbar.setNavigationOnClickListener(new NavigationBackListener(this));
        }
        BookmarksFragment fragment = BookmarksFragment.newInstance();
        // Replace rather than add, so a recreated activity holds a single bookmarks fragment.
        this.getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
        
    }

}
