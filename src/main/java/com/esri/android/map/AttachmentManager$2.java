package com.esri.android.map;

import com.esri.android.map.popup.Popup;
import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Background task that downloads one attachment into the manager's download
 * folder.
 */
class AttachmentManager$2 implements Callable {
  final long objectId;
  final int attachmentId;
  final AttachmentManager$AttachmentDownloadListener listener;
  final String fileName;
  final AttachmentManager manager;

  AttachmentManager$2(AttachmentManager p1, long objId, int attId
      ,String name,AttachmentManager$AttachmentDownloadListener l) {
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
  public File downloadFile() throws AttachmentManager$AttachmentWriteException, IOException, InterruptedException{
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
          throw new AttachmentManager$AttachmentWriteException(manager, Popup.getPopupString("ags_could_not_write_file_to_sd_card", manager.context));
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
      if (!success && file != null && file.exists()) {
        file.delete();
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
  public Object call() throws AttachmentManager$AttachmentWriteException, IOException,
      InterruptedException {
    return downloadFile();
  }
};
