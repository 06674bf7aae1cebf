package com.esri.android.map;

import java.util.List;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonParseException;

/**
 * Background task that retrieves the attachment infos of one feature.
 */
class AttachmentManager$1 implements Callable {
  final long objectId;
  final AttachmentManager$AttachmentRetrievalListener listener;
  final AttachmentManager manager;

  AttachmentManager$1(AttachmentManager p1, long id, AttachmentManager$AttachmentRetrievalListener l) {
    super();
    manager = p1;
    objectId = id;
    listener = l;
  }
  
  public List retrieveInfos() throws InterruptedException, JsonParseException{
    return manager.fetchAttachmentInfos(objectId,listener);
  }
  
  /**
   * The manager notifies the listener, so this adds no callback of its own. The Future yields the
   * List.
   */
  @Override
  public Object call() throws InterruptedException,
      JsonParseException {
    return retrieveInfos();
  }
  
}
