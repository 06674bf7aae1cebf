/*
 * Handles load errors for web map layers by finding or asking for credentials. onWebMapLayerAdd
 * forwards to the builder's listener. onWebMapLoadError first checks whether the layer is
 * federated with the web map's portal. For a non-federated layer it tries credentials cached in
 * AuthContext.cache under the service root URL, then under a short server prefix, and otherwise
 * asks the user's listener repeatedly and registers what it returns; for a federated layer the
 * listener is told once and null is returned. federated and currentCredential stay with the
 * instance across calls, so a cached credential already handed back is not offered twice.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WebMapLoadRetryListener implements OnWebMapLoadListener {

  final WebMapLayerBuilder owner;
  /**
   * Once set to true it stays true for this instance; nothing resets it after construction.
   */
  boolean federated = false;
  /**
   * The credential last handed back; a cached credential equal to it is not offered again.
   */
  UserCredentials currentCredential = null;

  WebMapLoadRetryListener(final WebMapLayerBuilder owner) {
    this.owner = owner;
    this.federated = false;
    this.currentCredential = null;
  }

  @Override
  public void onWebMapLayerAdd(MapView mapView, WebMap webMap,
      WebMapLayer webMapLayer, Layer loadedLayer, UserCredentials credential) {
    if (this.owner.loadListener != null) {
      this.owner.loadListener.onWebMapLayerAdd(mapView, webMap, webMapLayer,
          loadedLayer, credential);
    }
  }

  @Override
  public MapLoadAction onWebMapLoadError(MapView mapView, WebMap webMap,
      WebMapLayer webMapLayer, Layer loadingLayer, Throwable error,
      UserCredentials userCredentials) {
    try {
      PortalItem webMapInfo = webMap.getInfo();
      Portal portal = webMapInfo.getPortal();
      String portalUrl = portal.getUrl();

      if (webMapLayer.isFederated(portalUrl)) {
        this.federated = true;
      }

    } catch (Exception e) {
      // A failed check is logged and leaves federated unchanged, so a first failure treats the
      // layer as non-federated.
      Log.e("ArcGIS", "Failed to check the service owning system URL",
          e);
    }

    MapLoadAction retryAction = null;

    // With no user listener nothing is retried and null is returned.
    if (owner.loadListener != null) {
      if (!federated) {
        // Reduces the URL to its service root, cutting after the first "MapServer", else
        // "FeatureServer", else "ImageServer"; e.g. ".../A/MapServer/3" becomes ".../A/MapServer".
        // A name at index 0 does not count.
        String url = webMapLayer.getUrl();
        int index;
        if (url != null && (index = url.indexOf("MapServer")) > 0) {
          StringBuilder builder = new StringBuilder();
          url = builder.append(url.substring(0, index))
              .append("MapServer").toString();
        } else if (url != null && (index = url.indexOf("FeatureServer")) > 0) {
          StringBuilder builder = new StringBuilder();
          url = builder.append(url.substring(0, index))
              .append("FeatureServer").toString();
        } else if (url != null && (index = url.indexOf("ImageServer")) > 0) {
          StringBuilder builder = new StringBuilder();
          url = builder.append(url.substring(0, index))
              .append("ImageServer").toString();
        }

        if (url != null) {
          // The cache stays locked for the lookups, the user callbacks and registration, so other
          // threads using the cache wait while the user is being asked.
          synchronized (AuthContext.cache) {
            UserCredentials cachedCredential;
            // A cached root credential different from the last one returned is used at once,
            // without asking the user.
            if ((cachedCredential = (UserCredentials) AuthContext.cache
                .get(url)) != null && cachedCredential != currentCredential) {
              currentCredential = cachedCredential;
              return new MapLoadAction(
                  MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
                  currentCredential);
            }

            Matcher matcher;
            String servicePrefix = null;
            if ((matcher = Pattern
                .compile("^https?://.+?/.+?/").matcher(url)).find()) {
              servicePrefix = matcher.group();
              if ((cachedCredential = (UserCredentials) AuthContext.cache
                  .get(servicePrefix)) != null
                  && cachedCredential != currentCredential) {
                currentCredential = cachedCredential;
                return new MapLoadAction(
                    MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
                    currentCredential);
              }
            }

            // Stops when the listener gives no credential to continue with. A credential that
            // fails registration causes the listener to be asked again. One that registers ends
            // the loop; one that is cached but was already tried does not.
            Object triedCredential = AuthContext.cache.get(url);
            while (AuthContext.cache.get(url) == null
                || AuthContext.cache.get(url) == triedCredential) {
              retryAction = owner.loadListener.onWebMapLoadError(mapView,
                  webMap, webMapLayer, loadingLayer, error, userCredentials);
              if (retryAction == null
                  || retryAction.getAction() != MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
                break;
              }

              UserCredentials credentials2 = (UserCredentials) retryAction
                  .getParameter();
              try {
                AuthContext.register(url, credentials2);
              } catch (Exception e) {
                continue;
              }
              currentCredential = credentials2;
              // Stored under the root and the prefix, so a later error for another service under
              // the same prefix finds it in the prefix lookup.
              AuthContext.cache.put(url, credentials2);
              // cache the credentials according to the service prefix
              if (servicePrefix != null)
                AuthContext.cache.put(servicePrefix, credentials2);
              triedCredential = null;
            }
            // Returns the listener's last action: a continue action whose credential was
            // registered, or whatever non-continue action or null ended the loop.
            return retryAction;
          }
        }

      } else {
        this.owner.loadListener.onWebMapLoadError(mapView, webMap, webMapLayer,
            loadingLayer, error, userCredentials);
      }
    }
    return null;
  }
}
