/*
 * Resolves which credentials to send to a server URL by caching them under either the exact URL or
 * its service root, the part of the URL before the last "/…rest/" segment. For portal-federated
 * layers, prefetchCredentials submits a background task that builds portal-derived token
 * credentials for the layer's root. getCredentials later looks up the exact URL, then the root,
 * and only then waits on that pending task, moving its result into the cache. Both maps are shared
 * across threads, and a pending lookup finds something only if prefetchCredentials ran first for
 * the same root.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.tasks.oauth.OAuthHandler;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMapLayer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CredentialManager {

  /**
   * Holds finished credentials; keys are exact URLs for ordinary credentials and root URLs for
   * PortalTokenCredentials.
   */
  private final Map<String, UserCredentials> credentialsByUrl = new ConcurrentHashMap<String, UserCredentials>();
  /**
   * Background lookups keyed by root URL; this map is only touched inside synchronized
   * (pendingCredentials) blocks, and entries are never removed.
   */
  private final Map<String, Future<UserCredentials>> pendingCredentials = new HashMap<String, Future<UserCredentials>>();
  static final String arcgisDomain = "arcgis.com";

  /**
   * Create a set of OAuth credentials.
   *
   * @param clientId
   *          application client ID.
   * @param refreshToken
   *          application refresh token.
   * @param portalUrl
   *          the URL of the Portal instance.
   * @param securityHandler
   *          the OAuth handler passed on to the credentials.
   * @return a set of OAuth credentials.
   */
  public static UserCredentials createOAuthCredentials(String clientId, String refreshToken, String portalUrl,
      OAuthHandler securityHandler) {
    return new OAuthCredentials(clientId, refreshToken, portalUrl, securityHandler);
  }

  public static boolean isOAuthCredentials(UserCredentials credentials) {
    // True only for OAuthCredentials instances that also report isOAuth(); null yields false.
    boolean b = credentials != null && credentials instanceof OAuthCredentials;
    return b ? ((OAuthCredentials) credentials).isOAuth() : b;
  }

  public static boolean isSameDomain(String url1, String url2) {
    boolean res = false;
    if (url1 != null && url2 != null) {
      try {
        URI uri1 = new URI(url1);
        URI uri2 = new URI(url2);
        String h1 = uri1.getHost();
        String h2 = uri2.getHost();
        // A URL without a host, such as a relative path, never matches.
        if (h1 == null || h2 == null)
          return false;
        res = h1.equals(h2);
        if (!res) {
          if (!h1.toLowerCase().endsWith("." + arcgisDomain) && !h1.equalsIgnoreCase(arcgisDomain)) {
            return false;
          }
          if (!h2.toLowerCase().endsWith("." + arcgisDomain) && !h2.equalsIgnoreCase(arcgisDomain)) {
            return false;
          }
          return true;
        }
      } catch (URISyntaxException e) {
        // A URL that cannot be parsed leaves res false, so the method returns false.
        e.printStackTrace();
      }
    }
    return res;
  }

  private UserCredentials getPendingCredentials(String key) throws InterruptedException, ExecutionException {
    Future<UserCredentials> future = pendingCredentials.get(key);
    if (future != null) {
      // Blocks until the background task finishes and rethrows its failure as an
      // ExecutionException.
      return future.get();
    }
    return null;
  }

  private String extractRootUrl(final String url) {
    Pattern pattern = Pattern.compile(".*(/.*?rest/)");
    Matcher matcher = pattern.matcher(url);
    String w = "";
    while (matcher.find()) {
      final String g = matcher.group(1);
      w = g;
    }
    // With no match w stays empty, lastIndexOf("") equals the length, and the whole URL is
    // returned.
    return url.substring(0, url.lastIndexOf(w));
  }

  UserCredentials getOrCreateCredentials(Portal portal, final String url) {
    String key = extractRootUrl(url);
    synchronized (credentialsByUrl) {
      // Check and insert happen under one lock, so concurrent callers for the same root share one
      // credentials object.
      if (credentialsByUrl.containsKey(key)) {
        return credentialsByUrl.get(key);
      } else if (portal.getCredentials() != null) {
        // Built only when the portal has credentials; the constructor fetches a server token right
        // away, so this can be slow and runs on the prefetch thread.
        PortalTokenCredentials credentials = new PortalTokenCredentials(url, portal, key);
        credentialsByUrl.put(key, credentials);
        return credentials;
      }
    }
    // Null means no cached entry and no portal credentials; getCredentials then caches nothing.
    return null;
  }

  public UserCredentials getCredentials(final String url) throws InterruptedException, ExecutionException {
    if (ArrayUtils.isBlank(url))
      return null;

    // An exact-URL entry takes precedence over one stored under the root.
    if (credentialsByUrl.containsKey(url)) {
      return credentialsByUrl.get(url);
    }

    final String key = extractRootUrl(url);
    if (ArrayUtils.isBlank(key)) {
      return null;
    }

    if (credentialsByUrl.containsKey(key)) {
      return credentialsByUrl.get(key);
    } else {
      synchronized (pendingCredentials) {
        if (pendingCredentials.containsKey(key)) {
          // The pending lock stays held while this waits on the task, so other getCredentials and
          // prefetchCredentials calls wait too.
          UserCredentials credentials = getPendingCredentials(key);
          if (credentials != null) {
            // Promotes the result so later lookups for any URL under this root skip the future.
            credentialsByUrl.put(key, credentials);
          }
          return credentials;
        }
        return null;
      }
    }
  }

  public void prefetchCredentials(final Portal portal, final WebMapLayer layer) {
    // Only layers federated with the portal get portal-derived credentials.
    if (layer.isFederated(portal.getUrl())) {
      String key = extractRootUrl(layer.getUrl());
      synchronized (pendingCredentials) {
        // Only one task is submitted per root, even when many layers share it.
        if (!pendingCredentials.containsKey(key)) {
          pendingCredentials.put(key, SharedExecutors.fixedPool.submit(new Callable<UserCredentials>() {
            @Override
            public UserCredentials call() {
              return getOrCreateCredentials(portal, layer.getUrl());
            }
          }));
        }
      }
    }
  }

  public void putCredentials(final String url, final UserCredentials credential) {
    if (credential != null && !ArrayUtils.isBlank(url)) {
      // Portal-derived credentials are stored under the root so every service on that server
      // reuses them.
      if (credential instanceof PortalTokenCredentials) {
        String key = extractRootUrl(url);
        credentialsByUrl.put(key, credential);
      } else {
        credentialsByUrl.put(url, credential);
      }
    }
  }

  public boolean hasCredentials(final String url) {
    if (ArrayUtils.isBlank(url)) {
      return false;
    }
    // Mirrors the lookup order of getCredentials but does not consult pending tasks.
    return credentialsByUrl.containsKey(url) || credentialsByUrl.containsKey(extractRootUrl(url));
  }

}
