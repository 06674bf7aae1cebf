/*
 * Shows the Bookmarks table of DbProviderApp in a list and keeps it current with a
 * ContentObserver. The observer is registered in onCreateView and unregistered in onDestroyView,
 * where the cursor is also released. Tapping a row parses its stored JSON into
 * BritainRoadAtlasActivity.pendingBookmark and then informs the host. A long press deletes a row
 * through an action mode. BritainRoadAtlasActivity.currentActionMode is app-wide, so at most one
 * action mode stays open; it is set in onItemLongClick and cleared in onDestroyActionMode.
 */
package com.pellelio.britainroadatlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.esri.core.map.Bookmark;
import com.pellelio.britainroadatlas.BritainRoadAtlasActivity;
import com.pellelio.britainroadatlas.R;
import com.pellelio.britainroadatlas.db.DbProviderApp;

import org.codehaus.jackson.JsonFactory;

/**
 * Lists the saved bookmarks. A tap goes to the bookmark, a long press starts an action mode that
 * deletes it; the add button calls the hosting activity's onAddBookamrkClicked.
 */
public class BookmarksFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ActionMode.Callback {

    /**
     * SimpleCursorAdapter needs the _id column; its value is the id passed to the click listeners.
     */
    private static final String[] PROJECTION = new String[]{"_id", "name", "bookmark"};

    private SimpleCursorAdapter adapter;
    private ListView listView;
    private ContentObserver bookmarksObserver;
    /** Row id of the bookmark the action mode works on. */
    private long selectedId = -1;

    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks, container, false);
        listView = (ListView) view.findViewById(R.id.bookmarkList);
        listView.setEmptyView(view.findViewById(R.id.noBookmarks));
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.bookmark_item, queryBookmarks(),
                new String[]{"name"}, new int[]{R.id.bookmarkName}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Reloads the list whenever DbProviderApp reports a change, e.g. a bookmark added by the host.
        bookmarksObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Guards against a change reported after onDestroyView has nulled the adapter or
                // the fragment has left its activity.
                if (adapter != null && getActivity() != null) {
                    adapter.changeCursor(queryBookmarks());
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(DbProviderApp.CONTENT_URI, true, bookmarksObserver);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An open delete mode would act on a list that is gone; finishing it runs
        // onDestroyActionMode, which clears the static field.
        if (BritainRoadAtlasActivity.currentActionMode != null) {
            BritainRoadAtlasActivity.currentActionMode.finish();
        }
        getActivity().getContentResolver().unregisterContentObserver(bookmarksObserver);
        // closes the cursor
        adapter.changeCursor(null);
        adapter = null;
    }

    private Cursor queryBookmarks() {
        return getActivity().getContentResolver().query(DbProviderApp.CONTENT_URI, PROJECTION, null, null, "_id");
    }

    /**
     * Makes the picked bookmark the pending one: the large screen applies it at once through
     * refresh(), the small screen closes and the map applies it on resume.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // The cursor may have been replaced since the row was drawn, so the position can be
        // missing.
        if (!cursor.moveToPosition(position)) {
            return;
        }
        try {
            // The column holds the JSON that AppUtils.saveBookmark stored; a row that fails to
            // parse only shows a message.
            BritainRoadAtlasActivity.pendingBookmark = Bookmark.fromJson(
                    new JsonFactory().createJsonParser(cursor.getString(cursor.getColumnIndex("bookmark"))));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.bookmarkError, Toast.LENGTH_SHORT).show();
            return;
        }
        Activity host = getActivity();
        // A host that implements both interfaces only gets refresh().
        if (host instanceof Refreshable) {
            ((Refreshable) host).refresh();
        } else if (host instanceof LocationSettingsListener) {
            ((LocationSettingsListener) host).close();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one action mode is kept open at a time, including one another screen started.
        if (BritainRoadAtlasActivity.currentActionMode != null) {
            BritainRoadAtlasActivity.currentActionMode.finish();
        }
        selectedId = id;
        // Requires an AppCompatActivity host; starting the mode calls onCreateActionMode.
        BritainRoadAtlasActivity.currentActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.bookmark_actions, menu);
        mode.setTitle(R.string.bookmarks);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.deleteBookmark) {
            // Deletes by row id. The list reloads through the observer when DbProviderApp reports
            // the change.
            getActivity().getContentResolver().delete(DbProviderApp.CONTENT_URI, "_id=?",
                    new String[]{Long.toString(selectedId)});
            // Finishing runs onDestroyActionMode, which resets the selection.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing both values keeps a stale row id from being deleted later and stops others from
        // finishing a dead mode.
        selectedId = -1;
        BritainRoadAtlasActivity.currentActionMode = null;
    }
}
