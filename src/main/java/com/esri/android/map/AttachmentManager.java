package com.esri.android.map;

import android.content.Context;

import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.ags.AttachmentsInput;
import com.esri.core.internal.tasks.ags.QueryAttachmentsTask;
import com.esri.core.internal.tasks.SharedExecutors;
import com.esri.core.internal.util.TextUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;

/**
 * A helper class for managing feature attachments.
 */
public class AttachmentManager {

  
  /**
   * Stays null when no folder is given and the context yields no cache directory.
   */
  private File downloadDir;
  String url;
  UserCredentials credentials;
  
  Context context;

  /**
   * True when the caller chose the folder. When false, files are marked for deletion on exit and
   * their timestamps are refreshed after download.
   */
  boolean customDir;

  /** Name of the default download folder inside the cache directory. */
  private static final String CACHE_DIR_NAME = "ArcGISCache";

  private static final int NAME_LIMIT = 24;
  private static final String TAG = "AttachmentManager";

  /**
   * Constructor
   * 
   * @param context
   *          the application context
   * @param url
   *          the URL for the feature layer
   * @param credentials
   *          the user credentials if the layer requires authentication, null
   *          otherwise
   * @param downloadDir
   *          the folder used for saving the attachment files, null if to use
   *          the default folder
   */
  public AttachmentManager(Context context, String url,
      UserCredentials credentials, File downloadDir) {
    this.url = url;
    this.credentials = credentials;
    this.downloadDir = downloadDir;
    this.context = context;

    if (this.downloadDir == null) {
      this.customDir = false;

      // Applying default (cache) dir
      File cacheDir = RuntimeHelper.getCacheDirectory(context);

      if (cacheDir != null) {
        this.downloadDir = new File(cacheDir, CACHE_DIR_NAME);
      }
    } else {
      this.customDir = true;
    }

    // The result of mkdirs is ignored, so a folder that already exists is fine.
    if (this.downloadDir != null) {
      this.downloadDir.mkdirs();
    }

  }

  /**
   * The listener is called exactly once, from the finally block. It gets the list on success,
   * which is empty if the server returns no infos, or null on failure, and then the exception is
   * rethrown.
   */
  final List fetchAttachmentInfos(long objectId,
      AttachmentManager$AttachmentRetrievalListener listener) throws InterruptedException,
      JsonParseException {
    List list = new ArrayList(0);

    try {
      
      if(TextUtil.isEmpty(url)){
        throw new IllegalArgumentException("Invalid URL.");
      }
      
      AttachmentsInput input = new AttachmentsInput();
      input.setObjectId(objectId);

      // Checked before the network query so a cancelled Future does not reach the server.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }

      QueryAttachmentsTask task = new QueryAttachmentsTask(
          input, this.url,credentials);
      AttachmentInfo[] infos = task.queryAttachments();

      if (infos != null) {
        list.addAll(Arrays.asList(infos));
      }
    } catch (Exception e) {
      // The listener receives null when the retrieval fails
      list = null;
      throw e;
    } finally {
      if (listener != null) {
        listener.onAttachmentRetrieved(list);
      }
    }

    return list;
  }

  /**
   * Deletes the attachment file. Note this method must only be used to delete
   * the attachment files in the calling AttachmentManager's attachment cache
   * folder.
   * 
   * @param fileName
   *          the attachment file name without path
   * @return true if the file is successfully deleted.
   */
  public boolean deleteAttachment(String fileName) {
    // A null name has nothing to delete and counts as success.
    if (fileName == null)
      return true;

    File file = this.getAttachmentFile(fileName);

    // Returns false when the name resolves outside the download folder.
    return file != null ? file.delete() : false;
  }

  /**
   * Submits a background task to download an attachment from the feature
   * server. Note the AttachmentDownloadListener.onAttachmentDownloaded method
   * is called in the background thread.
   * 
   * @param objectId
   *          the Object ID of the feature
   * @param id
   *          the Attachment ID returned from the feature server
   * @param fileName
   *          the attachment file name
   * @param listener
   *          the callback object
   * @return a Future object representing the download task submitted to the thread pool
   */
  public Future downloadAttachment(final long objectId, final int id, final String fileName,
      final AttachmentManager$AttachmentDownloadListener listener) {

    // Called on the caller's thread before submitting. The later callbacks run on the pool thread.
    if(listener!=null){
      listener.onAttachmentDownloading();
    }
    
    Future future = SharedExecutors.getLazyPool().submit(
        new AttachmentManager$2(this, objectId, id, fileName, listener));

    return future;

  }

  /**
   * Gets the folder in which the attachment files would be saved. Note it may
   * return null.
   * 
   * @see #setAttachmentDownloadDir(File)
   * @return the folder in which the attachment files would be saved.
   */
  public File getAttachmentDownloadDir() {
    return this.downloadDir;
  }

  /**
   * Gets the attachment file with given name. Note the return file might be
   * null
   * 
   * @param fileName
   *          the attachment file name without path
   */
  public File getAttachmentFile(String fileName) {
    if(fileName==null)
      return null;
    
    File file = new File(downloadDir, fileName);

    // Names such as "../x" that canonicalise outside the folder are rejected with null.
    if (!isInsideDownloadDir(file)) {
      return null;
    }

    // Files in the default cache folder are removed when the VM exits.
    if (!customDir) {
      file.deleteOnExit();
    }

    return file;
  }

  private boolean isInsideDownloadDir(File file) {
    File base = downloadDir != null ? downloadDir : new File("");
    try {
      String basePath = base.getCanonicalPath();
      // The trailing separator keeps a sibling such as ".../ArcGISCacheX/a" from passing the
      // prefix test for ".../ArcGISCache". It also rejects the folder itself.
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      return file.getCanonicalPath().startsWith(basePath);
    } catch (IOException e) {
      // A path that cannot be canonicalised is treated as outside the folder.
      return false;
    }
  }

  /**
   * Submits a background task to retrieve a list of AttachmentInfo objects
   * associated with a feature from the feature server. Note the
   * AttachmentRetrievalListener.onAttachmentRetrieved method is called in the
   * background thread.
   * 
   * @param objectId
   *          the ObjectID of the feature
   * @param listener
   *          the callback handler
   * @return a Future object representing the fetch task submitted to the thread pool 
   */
  public Future retrieveAttachmentInfos(final long objectId,
      final AttachmentManager$AttachmentRetrievalListener listener) {

    if(listener!=null){
      listener.onAttachmentRetrieving();
    }
    Future future = SharedExecutors.getLazyPool().submit(
        new AttachmentManager$1(this, objectId, listener));
   
    return future;

  }

  /**
   * Customizes the folder in which the attachment files would be saved.
   * 
   * @param downloadDir
   *          the folder in which the attachment files would be saved
   * @see #getAttachmentDownloadDir
   */
  public void setAttachmentDownloadDir(File downloadDir) {
    this.downloadDir = downloadDir;
  }
}
