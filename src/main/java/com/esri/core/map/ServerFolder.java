package com.esri.core.map;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A folder on a server, by its url: the files and folders its JSON listing names
 * ({"files":[{"name":..,"url":..,"size":..} or url...],"folders":[{"name":..,"url":..} or
 * url...]}; a relative url is taken under the folder's), which can be downloaded into a local
 * folder of the same layout.
 */
public class ServerFolder {

  /**
   * Told how a folder download goes: files done and files in all, the file being written, and
   * the kilobytes written so far and in all (0 when the listing gives no sizes).
   */
  public interface ProgressListener {
    public void reportProgress(long filesDownloaded, long fileCount, String fileName,
        long totalKBytesRead, long totalKBytesSize);
  }

  private final String url;
  private final ServerFolder parent;
  private UserCredentials credentials;
  private ProgressListener progressListener;
  private List<ServerFile> files;
  private List<ServerFolder> folders;
  private String path;

  public ServerFolder(String url) {
    this(url, null);
  }

  ServerFolder(String url, ServerFolder parent) {
    this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.parent = parent;
  }

  /**
   * The folder's name: the last segment of its url.
   */
  public String getName() {
    return url.substring(url.lastIndexOf('/') + 1);
  }

  public void setCredentials(UserCredentials credentials) {
    this.credentials = credentials;
  }

  UserCredentials getCredentials() {
    return credentials != null ? credentials : parent != null ? parent.getCredentials() : null;
  }

  public void setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  /**
   * Where the folder was downloaded to; null before a download.
   */
  public String getPath() {
    return path;
  }

  /**
   * Reads the folder's listing from the server; with recursive, the listings of all folders
   * below it too. Listing again replaces what was read before.
   */
  public void open(boolean recursive) throws IOException, EsriSecurityException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("f", "json");
    JsonParser parser = JsonRequestHandler.requestJson(url, params, AuthContext.create(url, getCredentials()));
    JsonNode listing;
    try {
      listing = JsonUtils.readTree(parser);
    } finally {
      parser.close();
    }

    List<ServerFile> newFiles = new ArrayList<ServerFile>();
    List<ServerFolder> newFolders = new ArrayList<ServerFolder>();
    if (listing != null) {
      JsonNode fileNodes = listing.get("files");
      if (fileNodes != null && fileNodes.isArray()) {
        for (JsonNode node : fileNodes) {
          long size = node.isObject() && node.get("size") != null ? node.get("size").getValueAsLong() : 0;
          newFiles.add(new ServerFile(childUrl(node), this, size));
        }
      }
      JsonNode folderNodes = listing.get("folders");
      if (folderNodes != null && folderNodes.isArray()) {
        for (JsonNode node : folderNodes) {
          newFolders.add(new ServerFolder(childUrl(node), this));
        }
      }
    }
    files = newFiles;
    folders = newFolders;
    if (recursive) {
      for (ServerFolder folder : folders) {
        folder.open(true);
      }
    }
  }

  /**
   * The url of a listed entry: its "url", or its "name" (or the entry itself, as text) under this
   * folder's url.
   */
  private String childUrl(JsonNode node) throws MalformedURLException {
    String entry;
    if (node.isObject()) {
      entry = JsonUtils.getStringOrNull(node, "url");
      if (entry == null) {
        entry = JsonUtils.getStringOrNull(node, "name");
      }
    } else {
      entry = node.getValueAsText();
    }
    if (entry == null) {
      throw new MalformedURLException("A listed entry of " + url + " has no url or name.");
    }
    return entry.contains("://") ? entry : url + "/" + (entry.startsWith("/") ? entry.substring(1) : entry);
  }

  private void ensureOpen() throws IOException, EsriSecurityException {
    if (files == null) {
      open(false);
    }
  }

  /**
   * Whether the folder lists any file (read from the server if not yet listed).
   */
  @SneakyThrows
  public boolean hasFiles() {
    ensureOpen();
    return !files.isEmpty();
  }

  @SneakyThrows
  public List<ServerFile> getFiles() {
    ensureOpen();
    return files;
  }

  /**
   * The first file of the given name in this folder or, depth first, in the folders below it;
   * null when there is none.
   */
  @SneakyThrows
  public ServerFile findFile(String name) {
    ensureOpen();
    for (ServerFile file : files) {
      if (file.getName().equals(name)) {
        return file;
      }
    }
    for (ServerFolder folder : folders) {
      ServerFile file = folder.findFile(name);
      if (file != null) {
        return file;
      }
    }
    return null;
  }

  /**
   * Downloads every file of the folder and the folders below it into the local folder, keeping
   * the layout, and returns that folder's path.
   */
  public String download(String localPath) throws IOException, EsriSecurityException {
    List<ServerFile> all = new ArrayList<ServerFile>();
    List<File> targets = new ArrayList<File>();
    collect(new File(localPath), all, targets);

    long totalBytes = 0;
    for (ServerFile file : all) {
      totalBytes += file.getSize();
    }
    final long totalKBytes = totalBytes / 1024;
    final long fileCount = all.size();
    final long[] doneBytes = { 0 };
    for (int i = 0; i < all.size(); i++) {
      final ServerFile file = all.get(i);
      final long filesDone = i;
      if (progressListener != null) {
        file.setProgressListener(new ServerFile.ProgressListener() {
          @Override
          public void reportProgress(String filePath, long bytesSoFar, long lengthInBytes) {
            progressListener.reportProgress(filesDone, fileCount, file.getName(),
                (doneBytes[0] + bytesSoFar) / 1024, totalKBytes);
          }
        });
      }
      file.download(targets.get(i), true);
      doneBytes[0] += file.getSize();
      if (progressListener != null) {
        progressListener.reportProgress(filesDone + 1, fileCount, file.getName(), doneBytes[0] / 1024,
            totalKBytes);
      }
    }
    File root = new File(localPath);
    if (!root.exists() && !root.mkdirs()) {
      throw new IOException("Folder " + root + " cannot be made.");
    }
    path = root.getPath();
    return path;
  }

  private void collect(File localFolder, List<ServerFile> all, List<File> targets) throws IOException, EsriSecurityException {
    ensureOpen();
    for (ServerFile file : files) {
      all.add(file);
      targets.add(localFolder);
    }
    for (ServerFolder folder : folders) {
      if (folder.getName().equals("..")) {
        throw new IOException("Folder " + folder + " has no valid local name.");
      }
      folder.collect(new File(localFolder, folder.getName()), all, targets);
    }
  }

  @Override
  public String toString() {
    return "ServerFolder [url=" + url + "]";
  }

}
