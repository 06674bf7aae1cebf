/*
 * Downloads one resource file over HTTP GET in the background, shows its progress as a percentage
 * dialog on the host activity, and then installs it. The caller sets fileName before passing the
 * address to execute(). fileName picks where the bytes are written (a databases directory for the
 * gazetteer, private app files otherwise) and which stored digest the file must match. A file that
 * fails its digest is deleted and the task reports false. On success onPostExecute swaps in the
 * new base map layer or calls checkGazetteer(); otherwise it shows a download problem message.
 */
package com.pellelio.britainroadatlas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.pellelio.britainroadatlas.common.AppConstants;
import com.pellelio.britainroadatlas.util.Checksums;
import com.pellelio.britainroadatlas.util.FileChecksum;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * downloadedFile stays null until an output file is chosen, so every delete is guarded. connection
 * and outputStream are fields so the finally block can close whatever was opened.
 */
final class MapDownloadTask extends AsyncTask<String, String, Boolean> {
    private HttpURLConnection connection;
    File downloadedFile;
    String fileName;
    private OutputStream outputStream;
    final BritainRoadAtlasActivity activity;

    MapDownloadTask(BritainRoadAtlasActivity downloadContext) {
        activity = downloadContext;
        // The download addresses and digests are settings, read afresh for each download before the
        // caller passes the address to execute().
        AppConstants.loadDownloadSettings(downloadContext);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        activity.progressDialog = new ProgressDialog(activity.context);
        activity.progressDialog.setMessage(activity.context.getResources().getString(R.string.downloadingResources));
        activity.progressDialog.setIndeterminate(false);
        activity.progressDialog.setMax(100);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setCancelable(false);
        // The Cancel button goes through CancelDownloadListener, which also deletes the partly
        // written file.
        activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new CancelDownloadListener(this));
        activity.progressDialog.setOnCancelListener(dialog -> MapDownloadTask.this.cancelDownload(dialog));
        activity.progressDialog.show();
    }

    private void cancelDownload(DialogInterface dialog) {
        cancel(true);
    }

    /**
     * Close failures are ignored so that one failing close cannot stop the next resource being
     * released.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected final void onProgressUpdate(String[] progress) {
        // progress[0] is the whole-number percentage built in doInBackground, in the 0 to 100
        // range set by setMax(100).
        activity.progressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        activity.progressDialog.dismiss();
        if (result) {
            String s0 = activity.getResources().getString(R.string.thankYou1);
            String s01 = activity.getResources().getString(R.string.thankYou2);
            
            // Full map: the layer at index 0 is removed, ignoring any error, and replaced by a
            // local tiled layer read from the downloaded file. GPS is then enabled, the upgrade
            // button hidden and the legend shown.
            if (fileName.contentEquals(activity.fullMapFileName)) {
                activity.baseMapFile = activity.fullMapFileName;
                try {
                    activity.mapView.removeLayer(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                activity.baseMapLayer = new ArcGISLocalTiledLayer(activity.getFilesDir().getPath() + "/" + activity.fullMapFileName);
                activity.mapView.addLayer(activity.baseMapLayer);
                activity.appSettings.gpsEnabled = true;
                activity.upgradeButton.setVisibility(View.GONE);
                activity.legendMenuItem.setVisible(true);
                activity.alert(s0 + s01);
            }
            
            // Basic map: the layer is built from the downloaded file before initMap() runs, then
            // the map is centred using the current auto-pan setting.
            if (fileName.contentEquals(activity.basicMapFileName)) {
                activity.upgradeButton.setText(R.string.upgradeMap);
                activity.baseMapLayer = new ArcGISLocalTiledLayer(activity.getFilesDir().getPath() + "/" + activity.basicMapFileName);
                activity.baseMapFile = activity.basicMapFileName;
                activity.initMap();
                activity.centreMap(activity.appSettings.autoPanEnabled);
            }

            if (fileName.contentEquals(activity.gazetteerDbName)) {
                activity.checkGazetteer();
            }
        }
        // handle file download errors
        else {
            activity.complain(activity.getResources().getString(R.string.downloadProblem));
        }
    }

    @Override
    protected final Boolean doInBackground(String... strings) {
        InputStream is = null;
        try {
            // Any failure from here to the flush, such as a bad address or a network error, is
            // printed and falls through to the digest check below.
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // This is -1 when the server sends no length; no progress percentage is published
            // then.
            int fileLength = connection.getContentLength();

            is = connection.getInputStream();

            if (fileName.contentEquals(activity.gazetteerDbName)) {
                String filesPath = activity.context.getFilesDir().getPath();
                // The last path segment is cut from the files directory and databases/ is added,
                // so <app dir>/files becomes <app dir>/databases/, which is created if absent.
                File databaseDirectory = new File(filesPath.substring(0, filesPath.lastIndexOf("/")) + "/databases/");
                if (!databaseDirectory.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    databaseDirectory.mkdirs();
                }
                downloadedFile = new File(databaseDirectory, fileName);
                outputStream = new FileOutputStream(downloadedFile);
            } else {
                downloadedFile = new File(activity.getFilesDir(), fileName);
                // A private file replaces any existing file of that name.
                outputStream = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
            }

            // total is a long so total * 100 cannot overflow on large files. For example, 51200 of
            // 102400 bytes publishes 51200 * 100 / 102400 = 50.
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            // A cancel request ends the loop before the chunk just read is written, and the
            // partial file still goes through the digest check.
            while ((count = is.read(data)) != -1) {
                // allow user to cancel download
                if (isCancelled())
                    break;
                total += count;
                // publish progress for progress bar
                if (fileLength > 0)
                    publishProgress("" + (int) (total * 100 / fileLength));
                outputStream.write(data, 0, count);
            }

            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outputStream);
            closeQuietly(is);
            if (connection != null)
                connection.disconnect();
        }

        // check downloaded file looks ok; no file exists if the download failed early
        if (fileName.contentEquals(activity.gazetteerDbName)) {
            // Digests are compared ignoring case, and a mismatch deletes the file so that a file
            // failing the check is not left under that name.
            if (downloadedFile != null && Checksums.gazetteer.equalsIgnoreCase(FileChecksum.compute(downloadedFile.getPath()))) {
                return true;
            } else if (downloadedFile != null) {
                downloadedFile.delete();
            }
        } else if (fileName.contentEquals(activity.fullMapFileName)) {
            if (downloadedFile != null && Checksums.basemap100k.equalsIgnoreCase(FileChecksum.compute(downloadedFile.getPath()))) {
                return true;
            } else if (downloadedFile != null) {
                downloadedFile.delete();
            }
        } else if (fileName.contentEquals(activity.basicMapFileName)) {
            if (downloadedFile != null && Checksums.basemap500k.equalsIgnoreCase(FileChecksum.compute(downloadedFile.getPath()))) {
                return true;
            } else {
                // Only the basic map also clears the activity's baseMapFile on failure.
                activity.baseMapFile = "";
                if (downloadedFile != null) {
                    downloadedFile.delete();
                }
            }
        }
        // Also reached when fileName matches none of the three names.
        return false;
    }
}
