/*
 * Loads a KML document from a URL into a group of child layers and keeps it current. initLayer,
 * run on the service executor or called directly, calls loadDocument, which runs a KmlTask whose
 * LoadCallback adds point, line and polygon feature layers, ground-overlay image layers and
 * network-link child KMLLayers to this layer. The document's folder tree then sets the visibility
 * of each feature. loadState moves from 0 to 1 to 2 across two createHandler calls, and only at 2
 * are view-based network links built and the interval refresh timer started. reloadContent,
 * guarded by the refreshing flag, clears the children and repeats the load, first rebuilding a
 * network link's URL from the current map extent.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.GroupLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.kml.KmlRequestInput;
import com.esri.core.internal.kml.KmlResult;
import com.esri.core.internal.kml.KmlTask;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.KmlFolder;
import com.esri.core.internal.value.NetworkLinkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A KMLLayer is a layer of points, lines, polygons, ground overlays and
 * network links that are defined in a KML document.
 */
public class KMLLayer extends GroupLayer {

    /**
     * Feature layers for point, polyline and polygon features; LoadCallback fills them while the
     * document loads, and reloadContent clears them before a reload.
     */
    ArcGISFeatureLayer pointLayer, lineLayer, polygonLayer;

    /**
     * Parsed result of the last load; applyVisibility and findFeature read its folders and its
     * per-geometry maps from KML feature id to graphic id.
     */
    KmlResult document;
    /**
     * Set true once a fetch returns a document; isInitialized reports it, and applyVisibility does
     * nothing before then.
     */
    AtomicBoolean initialized;
    /**
     * The network link this layer was created for, or null for a layer built through a public
     * constructor; its refresh settings drive startRefreshTimer.
     */
    NetworkLinkInfo networkLink;
    /**
     * Network links that carry a view format, held until loadNetworkLinks can build their URLs
     * from the current extent; each entry is removed once it has been handled.
     */
    List pendingNetworkLinks;
    /**
     * Child layers for network links without a view format, searched by findFeature.
     */
    List networkLinkLayers;
    /**
     * Image layers for ground overlays; stays null until LoadCallback meets the first overlay.
     */
    List groundOverlays;

    KMLLayer parentLayer;

    // 0: un-initialized
    // 1: intializing
    // 2: initialized
    final AtomicInteger loadState;

    /**
     * True while initLayer or reloadContent is running, so a reload started meanwhile returns at
     * once.
     */
    final AtomicBoolean refreshing;

    String viewFormat;
    int viewRefreshTime;
    /**
     * Makes createHandler start the refresh timer only once; later starts and stops come through
     * setVisible.
     */
    boolean timerStarted;
    Timer refreshTimer;

    /**
     * Constructor of KML layer.
     *
     * @param url The URL of a KML source.
     */
    public KMLLayer(String url) {
        // Uses spatial reference 4326 (WGS 84) as the default.
        this(url, SpatialReference
                .create(4326));
    }

    /**
     * Constructor of KML layer.
     *
     * @param url                    The URL of a KML source.
     * @param defaultSpatialReference The reference to use in case the KML source does not have one.
     */
    public KMLLayer(String url, SpatialReference defaultSpatialReference) {
        this(url, defaultSpatialReference, true);
    }

    /**
     * Constructor of KML layer.
     *
     * @param url     The URL of a KML source.
     * @param defaultSpatialReference The reference to use in case the KML source does not have one.
     * @param nli     The network link this layer is loaded from, or null.
     * @param isAsync A flag indicating whether to create the KML layer asynchronously.
     */
    KMLLayer(String url, SpatialReference defaultSpatialReference, NetworkLinkInfo nli, boolean isAsync) {
        super(false);

        document = null;
        initialized = new AtomicBoolean(false);
        networkLink = null;
        pendingNetworkLinks = new ArrayList();
        networkLinkLayers = new ArrayList();
        groundOverlays = null;

        parentLayer = null;

        loadState = new AtomicInteger(0);

        refreshing = new AtomicBoolean(false);

        timerStarted = false;
        refreshTimer = null;

        setUrl(url);
        setDefaultSpatialReference(defaultSpatialReference);

        // A non-null link gives the layer the link's name; the public constructors pass null here.
        this.networkLink = nli;
        if (this.networkLink != null) {
            setName(nli.getName());
        }

        // Initialization runs on the layer's service executor; if the executor rejects the task
        // the trace is printed and the layer stays uninitialized. When isAsync is false nothing
        // here calls initLayer.
        if (isAsync) {
            try {
                getServiceExecutor().submit(new Runnable() {
                    public void run() {
                        initLayer();
                    }
                });
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Constructor of KML layer.
     *
     * @param url                    The URL of a KML source.
     * @param defaultSpatialReference The reference to use in case the KML source does not have one.
     * @param isAsync                A flag indicating whether to create the KML layer asynchronously.
     */
    public KMLLayer(String url, SpatialReference defaultSpatialReference,
                    boolean isAsync) {
        this(url, defaultSpatialReference, null, isAsync);
    }

    /**
     * Construct view URL for network link.
     */
    private String buildUrl(NetworkLinkInfo networkLinkInfo) {
        String baseUrl = networkLinkInfo.getHref();
        if (baseUrl == null) {
            baseUrl = networkLinkInfo.getHref();
        }

        // Stays null when there is no href or no view format, and then nothing is appended after a
        // '?'.
        String viewBoundView = null;

        // Fills the view-format placeholders from the current map extent: the bounding box and
        // centre in WGS 84, and a range from the larger side of the extent in Web Mercator (3857).
        // Each projection is skipped when the map already uses that reference.
        if (baseUrl != null && networkLinkInfo.getViewFormat() != null && networkLinkInfo.getViewFormat().length() > 0) {
            viewBoundView = networkLinkInfo.getViewFormat();
            double viewBoundScale = networkLinkInfo.getViewBoundScale();

            Polygon extentPoly = getExtent();
            Envelope extent = new Envelope();
            extentPoly.queryEnvelope(extent);

            Envelope wgsExtent = (getSpatialReference().getLatestID() == 4326) ? extent
                    : ((Envelope) GeometryEngine.project(extent, getSpatialReference(),
                    SpatialReference.create(4326)));

            Point centerWGS = wgsExtent.getCenter();
            Envelope extentWeb = (getSpatialReference().getLatestID() == 3857) ? extent
                    : ((Envelope) GeometryEngine.project(extent, getSpatialReference(),
                    SpatialReference.create(3857)));
            // The range is taken before any scaling below, so only the bounding box reflects
            // viewBoundScale.
            double range = Math.max(extentWeb.getWidth(), extentWeb.getHeight());
            // A scale of -1 leaves the box unchanged. Otherwise each side grows by half the extra
            // size: a box 10 degrees wide with scale 1.5 grows by (15 - 10) / 2 = 2.5 on each
            // side, giving 15 degrees around the same centre.
            if (viewBoundScale != -1) {
                wgsExtent.inflate((wgsExtent.getWidth() * viewBoundScale - wgsExtent.getWidth()) / 2, (wgsExtent.getHeight() * viewBoundScale - wgsExtent.getHeight()) / 2);
            }
            // Bounds are clamped to the valid longitude and latitude ranges, so an inflated box
            // with xmin -185 is sent as -180.
            viewBoundView = viewBoundView.replace("[bboxWest]", wgsExtent.getXMin() < -180 ? "-180" : Double.toString(wgsExtent.getXMin()));
            viewBoundView = viewBoundView.replace("[bboxEast]", wgsExtent.getXMax() > 180 ? "180" : Double.toString(wgsExtent.getXMax()));
            viewBoundView = viewBoundView.replace("[bboxSouth]", wgsExtent.getYMin() < -90 ? "-90" : Double.toString(wgsExtent.getYMin()));
            viewBoundView = viewBoundView.replace("[bboxNorth]", wgsExtent.getYMax() > 90 ? "90" : Double.toString(wgsExtent.getYMax()));

            viewBoundView = viewBoundView.replace("[lookatLon]", Double.toString(centerWGS.getX()));
            viewBoundView = viewBoundView.replace("[lookatLat]", Double.toString(centerWGS.getY()));
            viewBoundView = viewBoundView.replace("[lookatRange]", Double.toString(range));
            // Tilt, heading, terrain altitude and field of view are sent as fixed values.
            viewBoundView = viewBoundView.replace("[lookatTilt]", "0");
            viewBoundView = viewBoundView.replace("[lookatHeading]", "0");
            viewBoundView = viewBoundView.replace("[lookatTerrainLon]", Double.toString(centerWGS.getX()));
            viewBoundView = viewBoundView.replace("[lookatTerrainLat]", Double.toString(centerWGS.getY()));
            viewBoundView = viewBoundView.replace("[lookatTerrainAlt]", "0");

            viewBoundView = viewBoundView.replace("[cameraLon]", Double.toString(centerWGS.getX()));
            viewBoundView = viewBoundView.replace("[cameraLat]", Double.toString(centerWGS.getY()));
            viewBoundView = viewBoundView.replace("[cameraAlt]", Double.toString(range));
            viewBoundView = viewBoundView.replace("[horizFov]", "60");
            viewBoundView = viewBoundView.replace("[vertFov]", "60");

            // Pixel sizes come from this layer's own width and height.
            viewBoundView = viewBoundView.replace("[horizPixels]", Integer.toString(getWidth()));
            viewBoundView = viewBoundView.replace("[vertPixels]", Integer.toString(getHeight()));
            viewBoundView = viewBoundView.replace("[terrainEnabled]", "0");
        }

        String viewFormat = null;
        // The link's httpQuery placeholders are filled with fixed client details.
        if (networkLinkInfo.getHttpQuery() != null) {
            viewFormat = networkLinkInfo.getHttpQuery();
            viewFormat = viewFormat.replace("[clientVersion]", "3.0");
            viewFormat = viewFormat.replace("[kmlVersion]", "2.3");
            viewFormat = viewFormat.replace("[clientName]", "ArcGIS_for_Android");
            viewFormat = viewFormat.replace("[language]", "en-us");
        }

        // The result is the href, then '?' and the filled view format if present, then '&' and the
        // filled http query if present; with no href it starts empty.
        StringBuilder builder = new StringBuilder();
        builder.append((baseUrl == null) ? "" : baseUrl);
        if (viewBoundView != null) {
            builder.append("?").append(viewBoundView);
        }
        if (viewFormat != null) {
            builder.append("&").append(viewFormat);
        }
        return builder.toString();
    }

    /**
     * Apply visibility for features in a folder.
     */
    private void applyVisibility(KmlFolder folder, boolean parentVisibility) {
        if (!isInitialized()) {
            return;
        }

        // Each map links a KML feature id to the id of its graphic in the matching feature layer.
        if (folder != null && folder.getFeatures() != null) {
            Map pIndexMap = (Map) document.getFeatureCollections().get(Geometry.Type.POINT);
            Map lIndexMap = (Map) document.getFeatureCollections().get(Geometry.Type.POLYLINE);
            Map gIndexMap = (Map) document.getFeatureCollections().get(Geometry.Type.POLYGON);
            for (Iterator it = folder.getFeatures().iterator(); it.hasNext(); ) {
                boolean visible = false;
                KMLFeatureInfo feature = (KMLFeatureInfo) it.next();
                // Geometry features take the parent's visibility directly, while folders, ground
                // overlays and network links combine it with their own flag, so a hidden ancestor
                // hides everything below it.
                switch (feature.getType()) {
                    case LINE:
                    case POINT:
                    case POLYGON:
                        Map tableIndexMap = null;
                        ArcGISFeatureLayer graphicsLayer;
                        // The inner switch picks the id map and feature layer for the geometry
                        // type; its default falls through to the point case.
                        switch (feature.getType()) {
                            default:
                            case POINT:
                                tableIndexMap = pIndexMap;
                                graphicsLayer = pointLayer;
                                break;
                            case LINE:
                                tableIndexMap = lIndexMap;
                                graphicsLayer = lineLayer;
                                break;
                            case POLYGON:
                                tableIndexMap = gIndexMap;
                                graphicsLayer = polygonLayer;
                                break;
                        }
                        int graphicID = ((Integer) tableIndexMap.get(feature.getId()))
                                .intValue();
                        // A graphic id of -1 marks a feature without a graphic, which is skipped.
                        if (graphicID != -1) {
                            graphicsLayer.setGraphicVisible(graphicID,
                                    parentVisibility);
                        }
                        break;
                    case FOLDER:
                        // The sub-folder is found by id among all of the document's folders and
                        // then visited recursively with the combined visibility.
                        List folders = document.getFolders();
                        KmlFolder subFolder = null;
                        if (folders != null) {
                            for (Iterator it2 = folders.iterator(); it2
                                    .hasNext(); ) {
                                KmlFolder tmpFolder = (KmlFolder) it2.next();
                                if (tmpFolder.getId() == feature.getId()) {
                                    subFolder = tmpFolder;
                                    break;
                                }
                            }
                        }
                        if (subFolder != null) {
                            visible = parentVisibility
                                    && subFolder.isVisible();
                            applyVisibility(subFolder, visible);
                        }
                        break;
                    case GROUND_OVERLAY:
                        ImageLayer imageLayer = (ImageLayer) findFeature(feature);
                        if (imageLayer != null) {
                            visible = parentVisibility && imageLayer.isVisible();
                            imageLayer.setVisible(visible);
                        }
                        break;
                    case NETWORK_LINK:
                        KMLLayer networkLinkLayer = (KMLLayer) findFeature(feature);
                        if (networkLinkLayer != null) {
                            visible = parentVisibility
                                    && networkLinkLayer.isVisible();
                            networkLinkLayer.setVisible(visible);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Add a layer for each pending network link, but only while the map uses
     * the default spatial reference.
     */
    private void loadNetworkLinks() {
        // Does nothing when no links are pending.
        if (this.pendingNetworkLinks != null && this.pendingNetworkLinks.size() > 0) {
            try {
                // While the map's spatial reference differs from the default, the links stay
                // pending and a later createHandler call retries them.
                if (getSpatialReference().getLatestID() != getDefaultSpatialReference().getLatestID()) {
                    return;
                }
                for (Iterator it = this.pendingNetworkLinks.iterator(); it.hasNext(); ) {
                    final NetworkLinkInfo nli = (NetworkLinkInfo) it.next();
                    String viewURL = buildUrl(nli);
                    // Each link is removed after its attempt, so it is built once; an exception
                    // ends the loop and leaves the failing link and those after it pending.
                    if (viewURL != null) {
                        // The child loads asynchronously from the extent-based URL; unlike links
                        // added by LoadCallback, it is not added to networkLinkLayers and gets no
                        // parentLayer.
                        KMLLayer subLayer = new KMLLayer(viewURL, getDefaultSpatialReference(), nli, true);
                        addLayer(subLayer);
                    }
                    it.remove();
                }
            } catch (Exception ex) {
                Log.e("ArcGIS", "Network link fails to initialize", ex);
            }
        }
    }

    /**
     * Start the interval refresh of a network link layer while it is visible,
     * stop it while it is hidden.
     */
    private synchronized void startRefreshTimer() {
        // Only a layer created for a network link refreshes, and only after its load state reaches
        // 2.
        if (this.networkLink != null) {
            if (isVisible()) {
                if (this.loadState.get() == 2) {
                    String info = this.networkLink.getRefreshMode();
                    int time = this.networkLink.getRefreshInterval();
                    this.viewFormat = this.networkLink.getViewRefreshMode();
                    this.viewRefreshTime = this.networkLink.getViewRefreshTime();
                    if (info != null) {
                        // A timer starts only for a refresh mode containing "oninterval" in any
                        // case, with a positive interval.
                        if (info.toLowerCase().indexOf("oninterval") != -1) {
                            if (time > 0) {
                                if (this.refreshTimer != null) {
                                    this.refreshTimer.cancel();
                                }

                                // The interval is in seconds: a value of 30 gives a first reload
                                // after 30000 ms and then one every 30000 ms. Any earlier timer is
                                // cancelled first, so only one runs.
                                this.refreshTimer = new Timer(false);
                                this.refreshTimer.scheduleAtFixedRate(new TimerTask() {
                                    public void run() {
                                        KMLLayer.this.reloadContent();
                                    }
                                }, time * 1000, time * 1000);
                            }
                        }
                    }
                }
            } else if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }
        }

    }

    /**
     * Find the inner mapping of a KML feature object in the created layer.
     *
     * @param feature The KML feature.
     * @return The inner mapping of the KML feature.
     */
    Object findFeature(KMLFeatureInfo feature) {
        // Only ground overlays, network links and folders can be found; other types and unmatched
        // ids give null.
        if (feature == null) {
            return null;
        }
        int featureID = feature.getId();
        switch (feature.getType()) {
            case GROUND_OVERLAY:
                if (groundOverlays != null) {
                    ImageLayer[] images = new ImageLayer[this.groundOverlays
                            .size()];
                    this.groundOverlays.toArray(images);
                    for (int i = 0; i < images.length; i++) {
                        // A ground overlay is matched through its first tile, the LabeledFeature
                        // whose featureId LoadCallback set to the KML id.
                        CachedTile[] tiles = images[i].createHandler();
                        if (tiles != null && tiles.length > 0) {
                            LabeledFeature lFeature = (LabeledFeature) tiles[0];
                            if (lFeature.getFeatureId() == feature.getId()) {
                                return images[i];
                            }
                        }
                    }
                }
                break;
            case NETWORK_LINK:
                if (networkLinkLayers != null) {
                    for (Iterator it = networkLinkLayers.iterator(); it.hasNext(); ) {
                        KMLLayer linkLayer = (KMLLayer) it.next();
                        // Network link layers are matched by the id of the link they were built
                        // from.
                        if (linkLayer.networkLink != null && linkLayer.networkLink.getId() == feature.getId()) {
                            return linkLayer;
                        }
                    }
                }
                break;
            case FOLDER:
                List folders = this.document.getFolders();
                if (folders != null) {
                    for (Iterator it = folders.iterator(); it.hasNext(); ) {
                        KmlFolder folder = (KmlFolder) it.next();
                        if (folder.getId() == featureID) {
                            return folder;
                        }
                    }
                }
                break;
        }

        return null;
    }

    /**
     * Advance the load state; once fully loaded, load the pending network
     * links and start the refresh timer.
     */
    void createHandler() {
        // During initLayer the first call comes from loadDocument with the state at 0 and only
        // moves it to 1; initLayer then sets 1 and calls again, which moves it to 2, loads pending
        // network links and starts the timer. Once at 2, every call, such as after a reload or a
        // spatial reference change, retries the pending links.
        if (this.loadState.get() != 2) {
            if (this.loadState.compareAndSet(1, 2)) {
                loadNetworkLinks();
                // timerStarted keeps repeated calls from restarting the timer.
                if (!this.timerStarted) {
                    startRefreshTimer();
                    this.timerStarted = true;
                }
            } else {
                this.loadState.compareAndSet(0, 1);
            }
        } else {
            loadNetworkLinks();
            if (!this.timerStarted) {
                startRefreshTimer();
                this.timerStarted = true;
            }
        }
    }

    /**
     * Remove and reload the contents of the layer.
     */
    void reloadContent() {
        // A reload needs a finished first load, and the compare-and-set below lets only one reload
        // or initLayer run at a time.
        if (this.loadState.get() != 2) {
            return;
        }

        if (!this.refreshing.compareAndSet(false, true)) {
            return;
        }

        // References are dropped before removeAll so LoadCallback can fill them again for the new
        // document.
        this.pointLayer = null;
        this.lineLayer = null;
        this.polygonLayer = null;

        this.groundOverlays = null;
        this.networkLinkLayers = new ArrayList();
        this.pendingNetworkLinks = new ArrayList();

        try {
            removeAll();

            // For a link with a view format the URL is rebuilt from the current extent, so each
            // reload asks for data for the area now shown.
            if (this.networkLink != null && this.networkLink.getViewFormat() != null) {
                String viewURL = buildUrl(this.networkLink);
                setUrl(viewURL);
            }

            loadDocument();
        } catch (Exception ex) {
            // Failures are only logged, and the flag is still cleared below so later reloads can
            // run.
            Log.e("ArcGIS", "KML layer fails to refresh" + ex);
        }

        this.refreshing.set(false);
    }

    /*
     * Load the KML document and build the sub-layers.
     */
    void loadDocument() throws IOException {
        KmlRequestInput kmlRequest = new KmlRequestInput(
                getUrl(), null,
                getDefaultSpatialReference());
        // The LoadCallback receives the feature layers, network links and ground overlays the task
        // produces and adds them to this layer.
        KmlTask kmlTask = new KmlTask(kmlRequest, new LoadCallback(this));
        document = kmlTask.fetchKml();
        initialized.set(true);

        // When serviceInfo holds a list of folder ids, only folders whose id is in it are marked
        // visible and the rest are hidden.
        if (document.getFolders() != null
                && document.getFolders().size() > 0
                && this.serviceInfo != null) {
            List rootLayers = (List) serviceInfo;
            for (Iterator it = document.getFolders().iterator();
                 it.hasNext(); ) {
                KmlFolder rootFolder = (KmlFolder) it.next();
                if (rootLayers.contains(rootFolder.getId())) {
                    rootFolder.setVisible(true);
                } else {
                    rootFolder.setVisible(false);
                }
            }
        }
        // set visibility for the sublayers
        applyRootVisibility();

        // LoadCallback adds the feature layers hidden; they are shown only now, after the
        // visibility of their graphics has been set.
        if (pointLayer != null) {
            pointLayer.setVisible(true);
        }

        if (lineLayer != null) {
            lineLayer.setVisible(true);
        }

        if (polygonLayer != null) {
            polygonLayer.setVisible(true);
        }

        // process the network links
        createHandler();
    }

    /**
     * Get the root features.
     */
    KmlFolder[] getRootFeatures() {
        return (KmlFolder[]) document.getFolders().toArray(
                new KmlFolder[0]);
    }

    /**
     * Apply the visibility for the root features.
     */
    void applyRootVisibility() {
        // Only the first folder of the document is treated as the root, and its own flag seeds the
        // recursion.
        KmlFolder[] rootFeatures = getRootFeatures();
        if (rootFeatures != null && rootFeatures.length > 0) {
            KmlFolder rootFolder = rootFeatures[0];
            applyVisibility(rootFolder, rootFolder.isVisible());
        }
    }

    @Override
    public void initLayer() {
        // refreshing is held during the first load so a reload requested meanwhile is ignored.
        this.refreshing.set(true);

        try {
            removeAll();
            loadDocument();
            changeStatus(STATUS.INITIALIZED);

            // Setting 1 here lets the createHandler call below move the state to 2.
            loadState.set(1);

            // process the network links
            createHandler();
        } catch (Exception e) {
            // On failure the state returns to 0 so the layer counts as not loaded, and the status
            // is set from code -1008.
            this.loadState.set(0);
            Log.e("ArcGIS", "KML layer fails to initialize" + e);
            changeStatus(STATUS.fromInt(-1008));
        }
        this.refreshing.set(false);
    }

    @Override
    public boolean isInitialized() {
        return this.initialized.get();
    }

    @Override
    public void recycle() {
        super.recycle();

        // The timer's thread would otherwise keep calling reloadContent after the layer is
        // recycled.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
    }

    /**
     * Reloads on the service executor; a rejected task is dropped without notice.
     */
    public void refresh() {
        try {
            getServiceExecutor().submit(new Runnable() {
                public void run() {
                    reloadContent();
                }
            });
        } catch (RejectedExecutionException e) {

        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Visibility changes start or stop the interval refresh.
        startRefreshTimer();
    }

    @Override
    public void updateSpatialReferenceStatus(int status) {
        super.updateSpatialReferenceStatus(status);

        // A positive status retries the deferred network links, which wait for the map's spatial
        // reference to match the default.
        if (status > 0) {
            createHandler();
        }

    }
}
