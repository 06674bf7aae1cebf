package com.pellelio.britainroadatlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.esri.core.geometry.Point;
import com.pellelio.britainroadatlas.BritainRoadAtlasActivity;
import com.pellelio.britainroadatlas.R;
import com.pellelio.britainroadatlas.SearchTask;
import com.pellelio.britainroadatlas.db.GazetteerDbHelper;
import com.pellelio.britainroadatlas.fragments.MapPointListener;

/**
 * Lists the gazetteer rows SearchTask found: name, kind of place and county. Picking one hands its
 * EAST/NORTH grid point to the hosting MapPointListener.
 */
public class SearchResultsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private final Cursor results;

    /**
     * For the system, which recreates the dialog from its arguments. The cursor is gone then, so
     * the search kept in the arguments runs again and shows its results in a new dialog.
     */
    public SearchResultsDialog() {
        results = null;
    }

    public SearchResultsDialog(Cursor results, String query) {
        this.results = results;
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (results == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
            new SearchTask((BritainRoadAtlasActivity) getActivity(), getActivity()).execute(getArguments().getString("query"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.search_result_item, results,
                new String[]{"DEF_NAM", "F_CODE", "FULL_COUNTY"},
                new int[]{R.id.placeName, R.id.placeType, R.id.placeCounty}, 0);
        // F_CODE is shown as its description, e.g. "T" as "Town or Settlement".
        adapter.setViewBinder((view, cursor, column) -> {
            if (view.getId() != R.id.placeType) {
                return false;
            }
            ((TextView) view).setText(cursor.isNull(column) ? "" : GazetteerDbHelper.describeCode(cursor.getString(column)));
            return true;
        });
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.searchResults).setAdapter(adapter, this)
                .setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (results.moveToPosition(which) && getActivity() instanceof MapPointListener) {
            Point point = new Point(results.getDouble(results.getColumnIndex("EAST")),
                    results.getDouble(results.getColumnIndex("NORTH")));
            ((MapPointListener) getActivity()).onMapPointSelected(point);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (results != null) {
            results.close();
        }
    }
}
