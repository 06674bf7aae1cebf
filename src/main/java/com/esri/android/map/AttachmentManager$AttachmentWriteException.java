package com.esri.android.map;

/**
 * Thrown when there is no stream or target file. The message is the localized popup string.
 */
class AttachmentManager$AttachmentWriteException extends Exception {

  final AttachmentManager manager;
  private static final long serialVersionUID = 1L;

  AttachmentManager$AttachmentWriteException(AttachmentManager p1, String reason) {
    super(reason);
    manager = p1;
  }
}
