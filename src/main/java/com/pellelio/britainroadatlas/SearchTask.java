/*
 * Runs a place-name search against the app's content provider off the main thread and shows the
 * matches. doInBackground builds a LIKE filter on DEF_NAM from the first argument and queries
 * DbProvider.CONTENT_URI, while a cancelable progress dialog is shown. A null or empty cursor
 * gives a not-found toast; any other cursor is handed to a SearchResultsDialog.
 */
package com.pellelio.britainroadatlas;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.pellelio.britainroadatlas.db.DbProvider;
import com.pellelio.britainroadatlas.dialogs.SearchResultsDialog;

/**
 * Class to search database and return cursor
 */
public final class SearchTask extends AsyncTask<String, String, Cursor> {
    private ProgressDialog progressDialog;
    final BritainRoadAtlasActivity activity;
    /**
     * Cancelling the progress dialog cancels the task, so onCancelled runs instead of
     * onPostExecute and closes any cursor.
     */
    DialogInterface.OnCancelListener cancelListener = dialog -> cancelSearch(dialog);
    private Context context;
    private String query = "";


    public SearchTask(BritainRoadAtlasActivity mact, Context tcontext) {
        activity = mact;
        context = tcontext;
    }

    /**
     * Returns null if the query throws, and onPostExecute treats that as not found. The term
     * matches anywhere in the name: York becomes DEF_NAM like '%York%'.
     */
    private Cursor queryDatabase(String... qry) {
        // Kept in a field so onPostExecute can name the term in the toast or the dialog.
        query = qry[0];
        Cursor result = null;
        Log.e("Query", query);
        try {
            String[] proj = new String[]{"_id", "EAST", "NORTH", "DEF_NAM", "F_CODE", "FULL_COUNTY"};
            // single quotes are doubled so they stay inside the SQL literal
            String where = "DEF_NAM like '%" + query.replace("'", "''") + "%'";
            result = activity.getContentResolver().query(DbProvider.CONTENT_URI, proj, where, null, null);
        } catch (Exception ignored) {
        }

        return result;
    }

    @Override
    protected final void onPreExecute() {
        progressDialog = ProgressDialog.show(context, context.getResources().getText(R.string.searching),
                activity.getResources().getText(R.string.searching) + " " + query, true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(cancelListener);
    }

    private void cancelSearch(DialogInterface d) {
        cancel(true);
    }

    @Override
    protected void onCancelled(Cursor cresult) {
        if (cresult != null) {
            cresult.close();
        }
    }

    @Override
    protected final void onPostExecute(Cursor cresult) {
        super.onPostExecute(cresult);
        progressDialog.cancel();

        // The cursor is closed here only when it is empty; a non-empty one stays open for the
        // results dialog to use.
        if (cresult == null) {
            Toast.makeText(context, query + " " + activity.getResources().getText(R.string.notfound), Toast.LENGTH_SHORT).show();
        } else if (cresult != null && cresult.getCount() == 0) {
            cresult.close();
            Toast.makeText(context, query + " " + activity.getResources().getText(R.string.notfound), Toast.LENGTH_SHORT).show();
        } else {
            FragmentManager qdm = activity.getFragmentManager();
            SearchResultsDialog dialog = new SearchResultsDialog(cresult, query);
            dialog.show(qdm, "search dialog");
        }
    }

    @Override
    protected final Cursor doInBackground(String... qry) {
        return queryDatabase(qry);
    }
}
