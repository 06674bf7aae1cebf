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
import java.util.concurrent.Callable;
import com.esri.android.map.popup.Popup;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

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
      AttachmentRetrievalListener listener) throws InterruptedException,
      JsonParseException, IOException {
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
      final AttachmentDownloadListener listener) {

    // Called on the caller's thread before submitting. The later callbacks run on the pool thread.
    if(listener!=null){
      listener.onAttachmentDownloading();
    }
    
    return SharedExecutors.getLazyPool().submit(
        new AttachmentDownloadTask(this, objectId, id, fileName, listener));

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
      final AttachmentRetrievalListener listener) {

    if(listener!=null){
      listener.onAttachmentRetrieving();
    }
    return SharedExecutors.getLazyPool().submit(
        new AttachmentInfosTask(this, objectId, listener));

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
    this.customDir = downloadDir != null;
    if (downloadDir != null) {
      downloadDir.mkdirs();
    }
  }

  /**
   * onAttachmentDownloading runs on the caller's thread and the others on the pool thread.
   * onAttachmentDownloaded also follows a failure, with null.
   */
  public interface AttachmentDownloadListener {
    /**
     * Called to notify attachment download failure.
     * 
     * @param e
     *          the error message
     */
    void onAttachmentDownloadFailed(Exception e);

    /**
     * Called to notify the attachment is downloaded successfully.
     * 
     * @param attachmentFile
     *          the attachment file
     */
    void onAttachmentDownloaded(File attachmentFile);

    /**
     * Called before attachment downloading begins.
     */
    void onAttachmentDownloading();
  }

  /**
   * Listener for the attachment retrieval events.
   */
  public interface AttachmentRetrievalListener {
    /**
     * Called to notify attachment retrieval completion.
     * 
     * @param attachmentInfoList
     *          a list of attachment info objects
     */
    void onAttachmentRetrieved(List attachmentInfoList);

    /**
     * Called before attachment retrieval begins.
     */
    void onAttachmentRetrieving();
  }

  /**
   * Thrown when there is no stream or target file. The message is the localized popup string.
   */
  static class AttachmentWriteException extends Exception {

    final AttachmentManager manager;
    private static final long serialVersionUID = 1L;

    AttachmentWriteException(AttachmentManager p1, String reason) {
      super(reason);
      manager = p1;
    }
  }

  /**
   * Background task that retrieves the attachment infos of one feature.
   */
  static class AttachmentInfosTask implements Callable {
    final long objectId;
    final AttachmentManager.AttachmentRetrievalListener listener;
    final AttachmentManager manager;

    AttachmentInfosTask(AttachmentManager p1, long id, AttachmentManager.AttachmentRetrievalListener l) {
      super();
      manager = p1;
      objectId = id;
      listener = l;
    }
  
    public List retrieveInfos() throws InterruptedException, JsonParseException, IOException {
      return manager.fetchAttachmentInfos(objectId,listener);
    }
  
    /**
     * The manager notifies the listener, so this adds no callback of its own. The Future yields the
     * List.
     */
    @Override
    public Object call() throws InterruptedException,
        JsonParseException, IOException {
      return retrieveInfos();
    }
  
  }

  /**
   * Background task that downloads one attachment into the manager's download
   * folder.
   */
  static class AttachmentDownloadTask implements Callable {
    final long objectId;
    final int attachmentId;
    final AttachmentManager.AttachmentDownloadListener listener;
    final String fileName;
    final AttachmentManager manager;

    AttachmentDownloadTask(AttachmentManager p1, long objId, int attId
        ,String name,AttachmentManager.AttachmentDownloadListener l) {
      super();
      manager = p1;
      objectId = objId;
      attachmentId = attId;
      fileName = name;
      listener = l;
    }

    /**
     * An existing file is returned without network access. On failure, onAttachmentDownloadFailed
     * runs first, then onAttachmentDownloaded always runs with null. A partially written file is
     * deleted.
     */
    public File downloadFile() throws AttachmentManager.AttachmentWriteException, IOException, InterruptedException{
      InputStream is = null;
      File file = null;
      boolean success = false;

      try {
        if(manager.url== null || "".equals(manager.url))
          throw new IllegalArgumentException("Invalid URL.");

        // For example, objectId 12 and attachment 3 give "<url>/12/attachments/3".
        StringBuilder sb = new StringBuilder(manager.url).append('/')
            .append(objectId).append("/attachments/").append(attachmentId);
      
        file = manager.getAttachmentFile(fileName);

        if (file == null || !file.exists()) {
          // The check comes before opening the stream, so cancellation skips the download.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }

          Map headers = new HashMap();
          is = RequestHandler.openStreamWithCredentials(
              sb.toString(), headers, AuthContext.create(manager.url, manager.credentials));
        
          // A rejected or null name leaves file null, which ends in AttachmentWriteException.
          if (is != null && file != null) {
            FileOutputStream out = null;

            try {
              out = new FileOutputStream(file);
              byte[] buf = new byte[1024];
              int len = 0;

              while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
              }

              // Set only after the whole stream is copied, so an I/O error leaves the partial file
              // for deletion below.
              success = true;
            } finally {
              if (out != null) {
                try {
                  out.close();
                } catch (IOException e) {
                }
              }
            }
          } else {
            throw new AttachmentManager.AttachmentWriteException(manager, Popup.getPopupString("ags_could_not_write_file_to_sd_card", manager.context));
          }
        } else {
          // The attachment file already exists
          success = true;
        }

        return file;
      } catch (Exception e) {
        if (listener != null) {
          listener.onAttachmentDownloadFailed(e);
        }

        // Rethrown so the Future also reports the failure.
        throw e;
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }

        // Remove a partially written file
        if (!success) {
          if (file != null && file.exists()) {
            file.delete();
          }
          file = null;
        }

        // This also runs for a reused file.
        if (!manager.customDir && file!=null && file.exists()) {
          // To manage the system cache
          file.setLastModified(System.currentTimeMillis());
        }

        if (listener != null) {
          listener.onAttachmentDownloaded(file);
        }
    
      }
    
    }
  
  
    @Override
    public Object call() throws AttachmentManager.AttachmentWriteException, IOException,
        InterruptedException {
      return downloadFile();
    }
  };
}
