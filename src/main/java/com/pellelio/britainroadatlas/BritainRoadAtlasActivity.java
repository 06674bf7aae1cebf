/*
 * Runs the road atlas's main map screen. On create it checks runtime permissions, and once they
 * are granted, initialise builds the layout, looks for a complete tile package in the app's files
 * directory, and either sets up the map with a tiled base layer and two graphics layers or offers
 * a download. appSettings is loaded from PreferenceStore and applied again on resume and whenever
 * settings change, while the static pendingBookmark and openBookmarksOnResume are consumed in
 * onResume and refresh. If the full map is not installed, a BillingHelper is set up, its inventory
 * is queried on a background thread, and onDialogResult starts the purchase flow. On large layouts
 * in landscape, the settings, bookmarks and legend panels share one fragment container; elsewhere
 * they open as activities or dialogs.
 */
package com.pellelio.britainroadatlas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Bookmark;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleLineSymbol;
import com.pellelio.britainroadatlas.billing.BillingHelper;
import com.pellelio.britainroadatlas.billing.BillingResult;
import com.pellelio.britainroadatlas.billing.InventoryListener;
import com.pellelio.britainroadatlas.billing.InventoryQueryTask;
import com.pellelio.britainroadatlas.billing.Purchase;
import com.pellelio.britainroadatlas.billing.PurchaseFinishedListener;
import com.pellelio.britainroadatlas.common.AppConstants;
import com.pellelio.britainroadatlas.common.AppUtils;
import com.pellelio.britainroadatlas.common.PermissionDialogListener;
import com.pellelio.britainroadatlas.common.PreferenceStore;
import com.pellelio.britainroadatlas.db.BookmarksDbHelper;
import com.pellelio.britainroadatlas.smallscreen.BookmarksActivity;
import com.pellelio.britainroadatlas.fragments.ActivityResultListener;
import com.pellelio.britainroadatlas.fragments.BaseMapInfoDialog;
import com.pellelio.britainroadatlas.fragments.BookmarksFragment;
import com.pellelio.britainroadatlas.fragments.LegendDialog;
import com.pellelio.britainroadatlas.fragments.LegendFragment;
import com.pellelio.britainroadatlas.fragments.LocationSettingsListener;
import com.pellelio.britainroadatlas.fragments.MapPointListener;
import com.pellelio.britainroadatlas.fragments.Refreshable;
import com.pellelio.britainroadatlas.fragments.SettingsFragment;
import com.pellelio.geo.model.LengthUnit;
import com.remote.binding.service.BoundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;

/**
 * Receives callbacks from the fragments: settings changes, a chosen map point, dialog results, and
 * refresh or close requests for the side panel.
 */
public class BritainRoadAtlasActivity extends AppCompatActivity implements LocationSettingsListener,
    MapPointListener, ActivityResultListener, Refreshable {


   // Member Attributes
   public static boolean isLandscape = false;
   /**
    * Static, so the flags outlive any one instance; they are read again from resources in
    * initialise, showBookmarks and onConfigurationChanged.
    */
   public static boolean isLargeLayout = false;
   /**
    * Finished in onConfigurationChanged so that no action mode is left open after a rotation.
    */
   public static ActionMode currentActionMode;

   // cross activities references
   public static Bookmark pendingBookmark = null;
   /**
    * When set to true, the next onResume opens the bookmarks once and clears the flag;
    * pendingBookmark is likewise applied once and set back to null.
    */
   public static boolean openBookmarksOnResume = false;

   /**
    * The request codes let onDialogResult tell the base map purchase dialog (100) apart from the
    * gazetteer download dialog (101); the billing intent itself uses 10001.
    */
   static int purchaseRequestCode = 100;
   static int gazetteerRequestCode = 101;

   static String logTag = "BritainRoadAtlas";
   /* Map Layers */

   ArcGISLocalTiledLayer baseMapLayer;
   /**
    * Both graphics layers are passed to MeasureTool; the renderer set in initMap draws lineLayer's
    * graphics as red lines of width 2.
    */
   GraphicsLayer lineLayer;
   GraphicsLayer pointLayer;

   ProgressDialog progressDialog;

   /* Helpers */
   BillingHelper billingHelper;
   /**
    * A blocking full-screen dialog shown while permissions are being requested; initialise
    * dismisses it.
    */
   Dialog permissionDialog;

   MapView mapView;
   private FrameLayout fragmentContainer;
   private FragmentManager fragmentManager;
   BoundService boundService;
   /**
    * Unbound in onDestroy, but only when boundService is non-null.
    */
   ServiceConnection serviceConnection;
   Button upgradeButton;
   Context context;
   LocationDisplayManager locationDisplayManager;
   /**
    * Created in initialise, so it stays null until permissions are granted; onCreateOptionsMenu
    * checks for that null.
    */
   LocationState appSettings;
   TextView locationText;
   MenuItem legendMenuItem;
   Button gpsButton;
   Button measureButton;
   MeasureTool measureTool;
   TextView distanceText;
   View noGpsView;
   SearchView searchView;
   JsonFactory jsonFactory;
   Fragment bookmarksFragment;
   Fragment settingsFragment;
   Fragment legendFragment;
   /**
    * Empty means no complete map is installed. findBaseMap sets it to the basic file name, or to
    * the full one, which wins because it is checked second.
    */
   String baseMapFile = "";
   String fullMapFileName = "OS_GB_100K.tpk";
   String basicMapFileName = "OS_GB_500K.tpk";
   /**
    * Only checkGazetteer sets this, and only ever to true.
    */
   boolean gazetteerAvailable = false;
   String gazetteerDbName = "GAZ50K.db";
   /**
    * Rebuilt in findBaseMap and then extended in initialise; its characters 5 to 14 act as the
    * purchase payload.
    */
   private String billingKey = "";
   private boolean measuring = false;
   /**
    * The three listeners each hold this activity and call back into it.
    */
   final SearchView.OnQueryTextListener queryTextListener = new QuerySubmitListener(this);
   PurchaseFinishedListener purchaseFinishedListener = new PurchaseCallback(this);
   InventoryListener inventoryListener = new InventoryCallback(this);

   /**
    * Reads the GPS mode (default "0"), the coordinate format (default 2) and the length unit
    * (default metres). Integer.parseInt throws NumberFormatException if a stored value is not
    * numeric.
    */
   private void loadPreferences(Context context) {
      appSettings.setModeValue(PreferenceStore.getString(context, R.string.gpsModeKey, "0"));
      appSettings.coordinateFormat = Integer.parseInt(PreferenceStore.getString(context,
          R.string.pref_spatial_reference, Integer.toString(2)));
      appSettings.units = LengthUnit.fromCode(Integer.parseInt(PreferenceStore.getString(context,
          R.string.defaultLengthUnit, Integer.toString(LengthUnit.M.code))));
   }

   /**
    * Static helper that the Cancel button lambda in the add-bookmark dialog uses.
    */
   private static void dismissDialog(DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   /**
    * Copies the text exactly as displayed, so the label prefix that showLocation adds is included.
    */
   private void copyLocationToClipboard(View view) {
      ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
          .setPrimaryClip(ClipData.newPlainText("Location", locationText.getText()));
      Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
   }

   /**
    * On a successful setup this queries the inventory directly: it checks the helper is not
    * disposed, marks an async operation as started, and runs InventoryQueryTask on a new thread. A
    * failed setup does nothing.
    */
   private void onBillingSetupFinished(BillingResult result) {
      if (result.isSuccess()) {
         Log.d(logTag, "IAB is set up correctly: " + result);
         BillingHelper helper = billingHelper;
         InventoryListener listener = inventoryListener;
         // new Handler() attaches to the looper of the calling thread, which gives the background
         // query a thread to post its result back to.
         Handler handler = new Handler();
         helper.checkNotDisposed("queryInventory");
         helper.flagStartAsync("refresh inventory");
         new Thread(new InventoryQueryTask(helper, handler, listener)).start();
      }
   }

   /**
    * Following on shows the awaiting-GPS text, shows any last known GPS fix labelled as the last
    * location, saves mode "1" and hides the no-GPS overlay. Following off saves mode "0" and shows
    * the overlay.
    */
   private void setGpsFollow(boolean follow) {
      if (follow) {
         locationText.setText(getResources().getString(R.string.awaitingGPS));
         // getLastKnownLocation can throw, for example SecurityException without permission; any
         // exception is ignored so that following still switches on.
         try {
            Location lastKnownLocation = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation != null) {
               showLocation(lastKnownLocation, true);
            }
         } catch (Exception e) {
         }
         // The in-memory state and the stored preference are written together, so the next
         // loadPreferences restores the same mode.
         appSettings.setModeValue("1");
         PreferenceStore.saveGpsMode(context, "1");
         noGpsView.setVisibility(View.GONE);
         gpsButton.setBackgroundResource(R.drawable.position_button_on);
      } else {
         appSettings.setModeValue("0");
         PreferenceStore.saveGpsMode(context, "0");
         noGpsView.setVisibility(View.VISIBLE);
         gpsButton.setBackgroundResource(R.drawable.position_button_off);
      }
      // The manager is only set up elsewhere and may be null; appSettings.autoPanMode is read
      // after setModeValue has run.
      if (locationDisplayManager != null) {
         locationDisplayManager.setAutoPanMode(appSettings.autoPanMode);
      }
   }

   /**
    * Turning measurement off clears the drawn graphics, the collected points and the map's tap
    * listener, then hides the distance text. Turning it on builds a new MeasureTool with the
    * current units, so nothing from an earlier measurement carries over.
    */
   private void toggleMeasurement(View view) {
      if (measuring) {
         measuring = false;
         // The tool exists whenever measuring was true, but this check also covers the first
         // toggle.
         if (measureTool != null) {
            measureTool.graphicsLayer.removeAll();
            measureTool.points.clear();
            measureTool.mapView.setOnSingleTapListener(null);
            distanceText.setText("");
            distanceText.setVisibility(View.GONE);
            measureButton.setBackgroundResource(R.drawable.measure);
         }
      } else {
         measuring = true;
         measureTool = new MeasureTool(mapView, pointLayer, lineLayer, DrawMode.POLYLINE,
             appSettings.units, distanceText);
         // From here on, taps on the map go to the measure tool until measurement is turned off
         // and the listener is set back to null.
         measureTool.mapView.setOnSingleTapListener(new MeasureTapListener(measureTool));
         Toast toast = Toast.makeText(getApplicationContext(), R.string.drawLine, Toast.LENGTH_SHORT);
         toast.setGravity(Gravity.CENTER, 0, 0);
         toast.show();
         measureButton.setBackgroundResource(R.drawable.measure_on);
      }
   }

   private void onGpsButtonClicked(View view) {
      // Inverts the current follow state, so each tap switches following on or off.
      setGpsFollow(!appSettings.autoPanEnabled);
   }

   /**
    * Order matters. The layout must be set before any findViewById, appSettings must exist before
    * loadPreferences and findBaseMap write to it, and upgradeButton must be found before
    * findBaseMap may hide it.
    */
   private void initialise() {
      if (permissionDialog != null) {
         permissionDialog.dismiss();
      }
      isLargeLayout = getResources().getBoolean(R.bool.large_layout);
      isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      setContentView(R.layout.main);
      fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
      fragmentContainer.setVisibility(View.GONE);
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
         setSupportActionBar(toolbar);
      }
      fragmentManager = getFragmentManager();
      appSettings = new LocationState();
      // loadPreferences uses the context field, which onCreate sets before calling this method.
      loadPreferences(context);
      jsonFactory = new JsonFactory();
      distanceText = (TextView) findViewById(R.id.displayDistance);
      noGpsView = findViewById(R.id.no_GPS_View);
      gpsButton = (Button) findViewById(R.id.gps_follow_on_off);
      gpsButton.setOnClickListener(view -> onGpsButtonClicked(view));
      measureButton = (Button) findViewById(R.id.measurement_button);
      measureButton.setOnClickListener(view -> toggleMeasurement(view));
      upgradeButton = (Button) findViewById(R.id.upgradeTo100K);
      locationText = (TextView) findViewById(R.id.latlon);
      locationText.setOnClickListener(view -> copyLocationToClipboard(view));
      ArcGISRuntime.setClientId("YOUR_ARCGIS_CLIENT_ID");
      // findBaseMap also resets billingKey, so the app_key suffix below has to be appended after
      // it, and initMap, which hands billingKey to BillingHelper, has to run after both.
      findBaseMap();
      billingKey = billingKey + getResources().getString(R.string.app_key);
      // Without a map only the download button is offered, and the GPS and measure buttons are
      // disabled because they need the map.
      if (baseMapFile.length() == 0) {
         upgradeButton.setText(R.string.downloadBasic);
         upgradeButton.setVisibility(View.VISIBLE);
         gpsButton.setEnabled(false);
         measureButton.setEnabled(false);
      } else {
         initMap();
      }
      new BookmarksDbHelper(this).createDatabase();
      // Runs on every initialise, so a gazetteer downloaded since the last start is picked up.
      checkGazetteer();
   }

   final void checkGazetteer() {
      String path = context.getFilesDir().getPath();
      // The databases directory is taken as a sibling of the files directory:
      // "/data/data/pkg/files" becomes "/data/data/pkg/databases/GAZ50K.db".
      String dbPath = path.substring(0, path.lastIndexOf("/")) + "/databases/" + gazetteerDbName;
      Log.e("DB PATH", dbPath);
      if (AppUtils.fileExists(dbPath)) {
         gazetteerAvailable = true;
      }
   }

   /**
    * Called once a freshly installed base map is shown: follows the GPS position when following is
    * on, otherwise centres the map on the base map's full extent.
    */
   final void centreMap(boolean followGps) {
      if (baseMapFile.length() > 0) {
         setGpsFollow(followGps);
      }
      // The map is centred only when it exists and GPS following is off.
      if (!followGps && mapView != null && baseMapLayer != null) {
         Envelope fullExtent = baseMapLayer.getFullExtent();
         if (fullExtent != null) {
            // Centres on the midpoint of the extent; for example, an x range of 0 to 700000 gives
            // x = 350000.
            mapView.centerAt((fullExtent.getXMin() + fullExtent.getXMax()) / 2.0,
                (fullExtent.getYMin() + fullExtent.getYMax()) / 2.0, false);
         }
      }
   }

   /**
    * Checks the basic map first and the full map second, so a valid full map replaces the basic
    * one. A full map of the wrong size is deleted, and baseMapFile keeps whatever the basic check
    * set.
    */
   private void findBaseMap() {
      String basicMapPath = getFilesDir().getPath() + "/" + basicMapFileName;
      String fullMapPath = getFilesDir().getPath() + "/" + fullMapFileName;
      // The key is built from scratch here, so repeated calls to initialise always produce the
      // same key rather than appending to it again.
      billingKey = getResources().getString(R.string.one);
      billingKey = billingKey + getResources().getString(R.string.jan);
      billingKey = billingKey + AppConstants.KEY_PART;
      // a map file of unexpected size is incomplete and gets removed
      if (AppUtils.fileExists(basicMapPath)) {
         File file = new File(basicMapPath);
         // Only an exact byte count is accepted; any other size counts as a partial download.
         if (file.length() == 10513197L) {
            baseMapFile = basicMapFileName;
         } else {
            file.delete();
         }
      }
      if (AppUtils.fileExists(fullMapPath)) {
         File file = new File(fullMapPath);
         if (file.length() == 176438653L) {
            baseMapFile = fullMapFileName;
            // Marking the full map as installed also makes initMap skip billing setup and makes
            // onCreateOptionsMenu show the legend item.
            appSettings.fullMapInstalled = true;
            upgradeButton.setVisibility(View.GONE);
            return;
         }
         file.delete();
      }
   }

   /**
    * The layers are added from bottom to top, so the tiles are drawn first and the measurement
    * graphics over them.
    */
   final void initMap() {
      gpsButton.setEnabled(true);
      measureButton.setEnabled(true);
      Log.d("BASEMAP in USE", baseMapFile);
      mapView = (MapView) findViewById(R.id.map);
      baseMapLayer = new ArcGISLocalTiledLayer(getFilesDir().getPath() + "/" + baseMapFile);
      mapView.addLayer(baseMapLayer);
      pointLayer = new GraphicsLayer();
      mapView.addLayer(pointLayer);
      lineLayer = new GraphicsLayer();
      SimpleRenderer renderer = new SimpleRenderer(new SimpleLineSymbol(Color.RED, 2.0F));
      lineLayer.setRenderer(renderer);
      mapView.addLayer(lineLayer);
      mapView.setOnStatusChangedListener(new MapStatusListener(this));
      // Billing is only set up while an upgrade is still possible. The distance text is moved
      // above the upgrade button so the two do not overlap.
      if (!appSettings.fullMapInstalled) {
         billingHelper = new BillingHelper(this, billingKey);
         billingHelper.debugLog = false;
         billingHelper.startSetup(result -> onBillingSetupFinished(result));
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
             RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
         params.addRule(RelativeLayout.ABOVE, R.id.upgradeTo100K);
         distanceText.setLayoutParams(params);
      }
   }

   /**
    * Pushes the freshly loaded settings onto live objects. GPS follow is only set again when a map
    * exists, and an ongoing measurement is recalculated in the new units.
    */
   private void applySettings() {
      if (locationDisplayManager != null) {
         locationDisplayManager.setAutoPanMode(appSettings.autoPanMode);
      }
      if (baseMapFile.length() > 0) {
         setGpsFollow(appSettings.autoPanEnabled);
      }
      if (measureTool != null) {
         measureTool.units = appSettings.units;
         // Recalculates only when there are points, because an empty measurement has no length to
         // show.
         if (measureTool.points.size() > 0) {
            measureTool.updateLength();
         }
      }
   }

   private void showBookmarks() {
      isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      // In large landscape layouts the menu item toggles the side panel: a second tap hides it,
      // and the first tap opens the panel in place of settings or the legend.
      if (isLargeLayout && isLandscape) {
         if (bookmarksFragment != null) {
            fragmentContainer.setVisibility(View.GONE);
            bookmarksFragment = null;
            return;
         }
         // The other panel references are cleared because replace swaps their fragment out of the
         // container.
         settingsFragment = null;
         legendFragment = null;
         fragmentContainer.setVisibility(View.VISIBLE);
         bookmarksFragment = BookmarksFragment.newInstance();
         fragmentManager.beginTransaction().replace(R.id.fragmentContainer, bookmarksFragment).commit();
         return;
      }
      // When there is no map, mapView is null, the calls below throw, and the catch shows the
      // no-map message instead.
      try {
         fragmentContainer.setVisibility(View.GONE);
         Intent intent = new Intent(this, BookmarksActivity.class);
         // The visible map polygon is reduced to its bounding box and passed as four doubles.
         Polygon extent = mapView.getExtent();
         Envelope envelope = new Envelope();
         extent.queryEnvelope(envelope);
         Bundle bundle = new Bundle();
         bundle.putDouble("xMax", envelope.getXMax());
         bundle.putDouble("xMin", envelope.getXMin());
         bundle.putDouble("yMax", envelope.getYMax());
         bundle.putDouble("yMin", envelope.getYMin());
         intent.putExtras(bundle);
         startActivity(intent);
      } catch (Exception e) {
         Toast.makeText(context, R.string.noMap, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Closes the side panel that shows settings, bookmarks or the legend.
    */
   @Override
   public final void close() {
      fragmentContainer.setVisibility(View.GONE);
      settingsFragment = null;
      bookmarksFragment = null;
      legendFragment = null;
   }

   @Override
   public final void onSettingsChanged() {
      // The preferences are reloaded first so that applySettings works with the new values.
      loadPreferences(context);
      applySettings();
   }

   @Override
   public final void onDialogResult(int requestCode, int resultCode) {
      // On OK, a premium purchase already recorded leads straight to downloading the full map;
      // otherwise the Play in-app billing purchase flow is started here.
      if (requestCode == purchaseRequestCode && resultCode == AppConstants.DIALOG_OK) {
         if (appSettings.premiumPurchased) {
            MapDownloadTask task = new MapDownloadTask(this);
            task.fileName = fullMapFileName;
            task.execute(new String[]{AppConstants.FULL_MAP_URL});
         } else {
            // The payload is characters 5 to 14 of billingKey; for a key "abcdefghijklmnopq" it is
            // "fghijklmno". verifyDeveloperPayload checks purchases against the same substring,
            // and a key shorter than 15 characters makes substring throw.
            String payload = billingKey.substring(5, 15);
            BillingHelper helper = billingHelper;
            String sku = AppConstants.FULL_MAP_SKU;
            PurchaseFinishedListener listener = purchaseFinishedListener;
            helper.checkNotDisposed("launchPurchaseFlow");
            helper.flagStartAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
               BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
               if (listener != null) {
                  listener.onPurchaseFinished(result, null);
               }
            } else {
               BillingResult failure = null;
               try {
                  helper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
                  // Asks the billing service, at API version 3, for a buy intent for this SKU as
                  // an in-app item.
                  Bundle bundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, "inapp",
                      payload);
                  int response = helper.getResponseCodeFromBundle(bundle);
                  // Any response other than 0 (OK) ends the async operation, so another one can
                  // start, and reports the failure to the listener.
                  if (response != 0) {
                     helper.logError("Unable to buy item, Error response: " + BillingHelper.getResponseDesc(response));
                     helper.flagEndAsync();
                     BillingResult result = new BillingResult(response, "Unable to buy item");
                     if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                     }
                  } else {
                     PendingIntent buyIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
                     helper.logDebug("Launching buy intent for " + sku + ". Request code: 10001");
                     // The helper stores the request code, listener and item type so that
                     // handleActivityResult can match the result coming back to onActivityResult.
                     helper.requestCode = 10001;
                     helper.purchaseListener = listener;
                     helper.purchasingItemType = "inapp";
                     startIntentSenderForResult(buyIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
                  }
               } catch (IntentSender.SendIntentException e) {
                  helper.logError("SendIntentException while launching purchase flow for sku " + sku);
                  e.printStackTrace();
                  failure = new BillingResult(-1004, "Failed to send intent.");
                  helper.flagEndAsync();
               } catch (RemoteException e) {
                  helper.logError("RemoteException while launching purchase flow for sku " + sku);
                  e.printStackTrace();
                  failure = new BillingResult(-1001, "Remote exception while starting purchase flow");
                  helper.flagEndAsync();
               }
               if (failure != null && listener != null) {
                  listener.onPurchaseFinished(failure, null);
               }
            }
         }
      }
      // OK on the gazetteer dialog downloads the gazetteer database under its fixed file name.
      if (requestCode == gazetteerRequestCode && resultCode == AppConstants.DIALOG_OK) {
         MapDownloadTask task = new MapDownloadTask(this);
         task.fileName = gazetteerDbName;
         task.execute(new String[]{AppConstants.GAZETTEER_URL});
      }
   }

   final void showLocation(Location location, boolean lastKnown) {
      String formatted = AppUtils.formatLocation(location, appSettings.coordinateFormat);
      locationText.setVisibility(View.VISIBLE);
      Resources resources = getResources();
      int labelId;
      if (lastKnown) {
         labelId = R.string.lastLocation;
      } else {
         labelId = R.string.currentLocation;
      }
      // The label string goes directly before the formatted coordinates; no separator is added
      // here.
      locationText.setText(new StringBuilder().append(resources.getString(labelId)).append(formatted).toString());
   }

   @Override
   public final void onMapPointSelected(Point point) {
      // Following is turned off first, or auto-pan would move the map away from the chosen point.
      setGpsFollow(false);
      if (mapView != null) {
         // Zooms to a 1:20000 scale centred on the point.
         mapView.zoomToScale(point, 20000.0);
      }
   }

   final void complain(String message) {
      Log.e(logTag, "**** Error: " + message);
      alert("Error: " + message);
   }

   final boolean verifyDeveloperPayload(Purchase purchase) {
      // The payload must match the substring sent with the purchase exactly.
      return purchase.developerPayload.contentEquals(billingKey.substring(5, 15));
   }

   @Override
   public final void refresh() {
      // Applies a bookmark chosen elsewhere just once. If applying it throws, for example with no
      // map, the exception is ignored and pendingBookmark stays set.
      try {
         if (pendingBookmark != null) {
            setGpsFollow(false);
            mapView.setExtent(pendingBookmark.getExtent());
            pendingBookmark = null;
         }
      } catch (Exception e) {
      }
   }

   final void alert(String message) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message);
      // The null listener means OK just dismisses the dialog.
      builder.setNeutralButton("OK", null);
      Log.d(logTag, "Showing alert dialog: " + message);
      builder.create().show();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
      // The billing helper gets the first chance; results it does not claim go to the default
      // handling.
      if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
         super.onActivityResult(requestCode, resultCode, data);
         return;
      }
      Log.d(logTag, "onActivityResult handled by IABUtil.");
   }

   public void onAddBookamrkClicked(View view) {
      try {
         // The JSON template from resources and the name field are passed to BookmarkSaveListener,
         // which runs when OK is pressed.
         String bookmarkJson = getResources().getString(R.string.bookmarkJSON);
         EditText nameInput = new EditText(context);
         new AlertDialog.Builder(context).setTitle(R.string.addBookmark)
             .setMessage(R.string.addBookmarkMsg).setView(nameInput)
             .setPositiveButton(R.string.ok, new BookmarkSaveListener(this, nameInput, bookmarkJson))
             .setNegativeButton("Cancel", (dialog, which) -> dismissDialog(dialog, which)).show();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      // All panel references are cleared, so the next menu tap opens a panel fresh rather than
      // toggling it off.
      settingsFragment = null;
      bookmarksFragment = null;
      legendFragment = null;
      if (currentActionMode != null) {
         currentActionMode.finish();
      }
      if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         isLandscape = true;
         // The container is only shown in landscape on large layouts; portrait always hides it.
         if (isLargeLayout) {
            fragmentContainer.setVisibility(View.VISIBLE);
         }
      } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         isLandscape = false;
         fragmentContainer.setVisibility(View.GONE);
      }
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Has to be set before anything else, because initialise and loadPreferences depend on it.
      context = this;
      // From Android 6 onward, permissions are checked at run time, and the ones not yet granted
      // are collected.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int fineLocation = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
         int coarseLocation = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
         int internet = ContextCompat.checkSelfPermission(context, "android.permission.INTERNET");
         int networkState = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE");
         int writeStorage = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
         List<String> missing = new ArrayList<>();
         if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.ACCESS_FINE_LOCATION");
         }
         if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.ACCESS_COARSE_LOCATION");
         }
         if (internet != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.INTERNET");
         }
         if (networkState != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.ACCESS_NETWORK_STATE");
         }
         if (writeStorage != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.WRITE_EXTERNAL_STORAGE");
         }
         // If anything is missing, initialise waits for onRequestPermissionsResult, while the
         // blocking dialog covers the screen.
         if (!missing.isEmpty()) {
            String[] permissions = missing.toArray(new String[missing.size()]);
            // full screen placeholder while the permission request is shown
            permissionDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Not cancelable, so Back cannot dismiss it and show the uninitialised screen.
            permissionDialog.setCancelable(false);
            permissionDialog.show();
            // Request code 1 is the only one onRequestPermissionsResult handles.
            requestPermissions(permissions, 1);
            return;
         }
         App.getInstance().permissionsGranted = true;
         initialise();
         return;
      }
      // Before Android 6, permissions are granted at install, so the activity initialises straight
      // away.
      App.getInstance().permissionsGranted = true;
      initialise();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu, menu);
      legendMenuItem = menu.findItem(R.id.legend_100K);
      legendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      menu.findItem(R.id.bookmarks).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      menu.findItem(R.id.app_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      // The legend item is only made visible here, and only when the full map is installed.
      if (appSettings != null && appSettings.fullMapInstalled) {
         legendMenuItem.setVisible(true);
      }
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      MenuItem item = menu.findItem(R.id.action_search);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
      searchView = (SearchView) item.getActionView();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      // Query submissions go to QuerySubmitListener through the shared listener field.
      searchView.setOnQueryTextListener(queryTextListener);
      searchView.setQueryHint(getString(R.string.search));
      return true;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Disposes the billing helper inline: setup is marked as not done, its service is unbound,
      // and its service and listener are cleared before the field is set to null.
      BillingHelper helper = billingHelper;
      if (helper != null) {
         helper.logDebug("Disposing.");
         helper.setupDone = false;
         if (helper.serviceConnection != null) {
            helper.logDebug("Unbinding from service.");
            if (helper.context != null) {
               helper.context.unbindService(helper.serviceConnection);
            }
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
         }
      }
      billingHelper = null;
      // The other service is unbound only if it was bound.
      if (boundService != null) {
         unbindService(serviceConnection);
      }
      if (locationDisplayManager != null) {
         locationDisplayManager.stop();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Settings and the legend use the same large-landscape toggle as bookmarks; on other layouts
      // they open Settings_Activity or a LegendDialog.
      int itemId = item.getItemId();
      if (itemId == R.id.app_preferences) {
         if (isLargeLayout && isLandscape) {
            if (settingsFragment != null) {
               fragmentContainer.setVisibility(View.GONE);
               settingsFragment = null;
               return true;
            }
            bookmarksFragment = null;
            legendFragment = null;
            fragmentContainer.setVisibility(View.VISIBLE);
            settingsFragment = new SettingsFragment();
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, settingsFragment).commit();
         } else {
            startActivity(new Intent(this, Settings_Activity.class));
         }
         return true;
      }
      if (itemId == R.id.bookmarks) {
         showBookmarks();
         return true;
      }
      // Returning false leaves menu items not handled here to the framework.
      if (itemId != R.id.legend_100K) {
         return false;
      }
      if (isLargeLayout && isLandscape) {
         if (legendFragment != null) {
            fragmentContainer.setVisibility(View.GONE);
            legendFragment = null;
            return true;
         }
         bookmarksFragment = null;
         settingsFragment = null;
         fragmentContainer.setVisibility(View.VISIBLE);
         legendFragment = new LegendFragment();
         fragmentManager.beginTransaction().replace(R.id.fragmentContainer, legendFragment).commit();
      } else {
         LegendDialog.newInstance().show(getFragmentManager(), "gshowLegend");
      }
      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
      if (mapView != null) {
         // The location display is paused before the map, the reverse of the order used in
         // onResume.
         if (locationDisplayManager != null) {
            locationDisplayManager.pause();
         }
         mapView.pause();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode != 1) {
         return;
      }
      // Counts the granted results; the flag is only set when every requested permission was
      // granted. For example, 4 granted out of 5 gives 4 != 5, so the alert is shown unless the
      // flag was already true.
      int grantedCount = 0;
      for (int index = 0; index < permissions.length; index++) {
         Log.e("PERMISION", "permissions" + permissions.length);
         Log.e("PERMISION GRANTED", "granted " + grantResults.length);
         if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
            grantedCount++;
         }
      }
      // An empty result gives 0 == 0 and is also treated as all granted.
      if (permissions.length == grantedCount) {
         App.getInstance().permissionsGranted = true;
      }
      if (App.getInstance().permissionsGranted) {
         initialise();
         return;
      }
      // The positive button goes to PermissionDialogListener, and initialise is not run.
      String message = "You need to accept permissions to get the app running with GPS.\nPlease restart the app and accept required permissions...";
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton(R.string.ok, new PermissionDialogListener(this));
      Log.d("INFO", "Showing alert dialog: " + message);
      builder.create().show();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Does nothing until permissions are in place, because appSettings and the views only exist
      // after initialise.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || App.getInstance().permissionsGranted) {
         loadPreferences(context);
         applySettings();
         if (mapView != null) {
            mapView.unpause();
            if (locationDisplayManager != null) {
               locationDisplayManager.resume();
            }
         }
         // Applies a bookmark chosen in BookmarksActivity once, then clears it.
         if (pendingBookmark != null) {
            setGpsFollow(false);
            mapView.setExtent(pendingBookmark.getExtent());
            pendingBookmark = null;
         }
         // Opens the bookmarks once on request and resets the flag so they do not open again on
         // the next resume.
         if (openBookmarksOnResume) {
            showBookmarks();
            openBookmarksOnResume = false;
         }
      }
   }

   public void onUpgradeTo100KClicked(View view) {
      // With a premium purchase recorded, the info dialog's OK leads to downloading the full map
      // in onDialogResult.
      if (appSettings.premiumPurchased) {
         BaseMapInfoDialog.newInstance(R.string.basemapInfoDialogTitle, R.string.basemapPurchased,
             R.drawable.basemap1, purchaseRequestCode).show(getFragmentManager(), "get100K_ISPremium");
         return;
      }
      // With no map at all, the free basic map is downloaded straight away with no dialog.
      if (baseMapFile.length() == 0) {
         MapDownloadTask task = new MapDownloadTask(this);
         task.fileName = basicMapFileName;
         task.execute(new String[]{AppConstants.BASIC_MAP_URL});
         return;
      }
      // Otherwise the purchase offer is shown, and its OK starts the billing flow in
      // onDialogResult.
      BaseMapInfoDialog.newInstance(R.string.basemapInfoDialogTitle, R.string.basemapInfoDialogText,
          R.drawable.basemap1, purchaseRequestCode).show(getFragmentManager(), "get100K_NOPremium");
   }
}
