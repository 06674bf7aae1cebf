package com.esri.android.map;

import java.io.File;

/**
 * onAttachmentDownloading runs on the caller's thread and the others on the pool thread.
 * onAttachmentDownloaded also follows a failure, with null.
 */
public interface AttachmentManager$AttachmentDownloadListener {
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
