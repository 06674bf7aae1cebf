package com.esri.core.map;

/**
 * Who created or last edited a feature, and when (epoch milliseconds; Long.MIN_VALUE when not
 * known).
 */
public class EditInfo {

  /**
   * Whether the user and date are the feature's creation or its last edit.
   */
  public enum ACTION_TYPE {
    CREATION, EDIT
  }

  private final String user;
  private final long date;
  private final ACTION_TYPE actionType;

  public EditInfo(String user, long date, ACTION_TYPE actionType) {
    this.user = user;
    this.date = date;
    this.actionType = actionType;
  }

  @Override
  public String toString() {
    return "EditInfo [user=" + user + ", date=" + date + ", actionType=" + actionType + "]";
  }

}
