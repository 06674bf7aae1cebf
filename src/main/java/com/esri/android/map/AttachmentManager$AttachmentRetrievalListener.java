package com.esri.android.map;

import java.util.List;

/**
 * Listener for the attachment retrieval events.
 */
public interface AttachmentManager$AttachmentRetrievalListener {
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
