package com.esri.android.map.popup;

import android.net.Uri;

import java.util.List;

/**
 * The attachments part of a popup: the attachments added and deleted while editing.
 */
public interface AttachmentView {

  void addAttachment(Uri uri);

  /**
   * @return the files of the attachments added.
   */
  List getAddedAttachments();

  /**
   * @return the ids of the attachments deleted.
   */
  List getDeletedAttachmentIDs();
}
