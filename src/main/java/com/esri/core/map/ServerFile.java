package com.esri.core.map;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.HttpRequestHandler;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A file on a server, by its url, that can be downloaded into a local folder under its own name.
 * The folder it was listed in, if any, is its parent.
 */
public class ServerFile {

  /**
   * Told how a download goes: the local path, the bytes written so far and the file's length
   * (0 when the server does not give it).
   */
  public interface ProgressListener {
    public void reportProgress(String path, long bytesSoFar, long lengthInBytes);
  }

  private static final int BUFFER_SIZE = 8192;

  private final String url;
  private final ServerFolder parent;
  private long size;
  private UserCredentials credentials;
  private ProgressListener progressListener;
  private String path;

  public ServerFile(String url) throws MalformedURLException {
    this(url, null, 0);
  }

  ServerFile(String url, ServerFolder parent, long size) throws MalformedURLException {
    new URL(url);
    this.url = url;
    this.parent = parent;
    this.size = size;
  }

  /**
   * The file's name: the last segment of its url's path, decoded.
   */
  public String getName() {
    String urlPath = url;
    int query = urlPath.indexOf('?');
    if (query >= 0) {
      urlPath = urlPath.substring(0, query);
    }
    while (urlPath.endsWith("/")) {
      urlPath = urlPath.substring(0, urlPath.length() - 1);
    }
    String name = urlPath.substring(urlPath.lastIndexOf('/') + 1);
    try {
      return URLDecoder.decode(name, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return name;
    }
  }

  /**
   * The size the folder listing gave, or that the last download found; 0 when not known.
   */
  public long getSize() {
    return size;
  }

  /**
   * The folder the file was listed in; null for a file made from its url alone.
   */
  public ServerFolder getParent() {
    return parent;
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
   * Where the file was downloaded to; null before a download.
   */
  public String getPath() {
    return path;
  }

  /**
   * Downloads the file into the folder, replacing a file of the same name.
   */
  public File download(File folder) throws IOException, EsriSecurityException {
    return download(folder, true);
  }

  /**
   * Downloads the file into the folder (made if missing) under its name, and returns the local
   * file. Without overwrite, a file already there is an IOException. A download that fails part
   * way leaves no file.
   */
  public File download(File folder, boolean overwrite) throws IOException, EsriSecurityException {
    if (!folder.exists() && !folder.mkdirs()) {
      throw new IOException("Folder " + folder + " cannot be made.");
    }
    String name = getName();
    if (name.indexOf('/') >= 0 || name.equals(".") || name.equals("..")) {
      throw new IOException("File name " + name + " is not a plain name.");
    }
    File target = new File(folder, name);
    if (target.exists() && !overwrite) {
      throw new IOException("File " + target + " already exists.");
    }

    final long[] length = { size };
    InputStream in = HttpRequestHandler.openStream(url, null, -1L,
        AuthContext.create(url, getCredentials()), new ResponseListener() {
          @Override
          public boolean onResponseInterception(HttpResponse response) {
            Header header = response.getFirstHeader("Content-Length");
            if (header != null) {
              try {
                length[0] = Long.parseLong(header.getValue().trim());
              } catch (NumberFormatException e) {
                length[0] = size;
              }
            }
            return false;
          }
        });
    if (in == null) {
      throw new IOException("No content at " + url);
    }

    File partial = new File(folder, target.getName() + ".part");
    long written = 0;
    OutputStream out;
    try {
      out = new FileOutputStream(partial);
    } catch (IOException e) {
      in.close();
      throw e;
    }
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      while ((read = in.read(buffer)) != -1) {
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("Download of " + url + " was interrupted.");
        }
        out.write(buffer, 0, read);
        written += read;
        if (progressListener != null) {
          progressListener.reportProgress(target.getPath(), written, length[0]);
        }
      }
    } catch (IOException e) {
      out.close();
      partial.delete();
      throw e;
    } finally {
      in.close();
    }
    out.close();

    if (target.exists() && !target.delete()) {
      partial.delete();
      throw new IOException("File " + target + " cannot be replaced.");
    }
    if (!partial.renameTo(target)) {
      partial.delete();
      throw new IOException("File " + target + " cannot be written.");
    }
    size = written;
    path = target.getPath();
    return target;
  }

  @Override
  public String toString() {
    return "ServerFile [url=" + url + ", size=" + size + "]";
  }

}
