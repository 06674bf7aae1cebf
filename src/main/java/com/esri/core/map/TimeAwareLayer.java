package com.esri.core.map;

/**
 * A layer whose data has time: it tells its time and draws only the data within a time interval.
 */
public interface TimeAwareLayer {

  /**
   * The time the layer's data covers, or null when it has none.
   */
  public TimeExtent getTimeExtent();

  public TimeInfo getTimeInfo();

  /**
   * The interval the layer draws data for, or null for all of it.
   */
  public TimeExtent getTimeInterval();

  public boolean isTimeAware();

  public void setTimeInterval(TimeExtent timeInterval);

}
