package com.esri.android.map;

import java.util.Locale;

/**
 * The base map a MapView starts with: a map type, and optionally a centre (latitude, longitude)
 * and a zoom level of the map type's tiled layer.
 */
public class MapOptions {

  /**
   * The kinds of base map. The service address of a tiled map type is a setting (the system
   * property {@code mapoptions.<type>.url}, e.g. {@code mapoptions.topo.url}, several addresses
   * separated by spaces); OSM is drawn by an OpenStreetMapLayer and needs none.
   */
  public enum MapType {
    TOPO, OSM;

    /**
     * @return the addresses of the tiled services that make up this map type, bottom first.
     */
    public String[] getUrls() {
      if (this == OSM)
        return new String[0];
      String urls = System.getProperty("mapoptions." + name().toLowerCase(Locale.ENGLISH)
          + ".url", "").trim();
      return urls.length() == 0 ? new String[0] : urls.split("\\s+");
    }

    /**
     * @return the map type of that name, in any case; TOPO, the default map type, for an unknown
     *         name.
     */
    public static MapType fromString(String name) {
      if (name != null) {
        for (MapType type : values()) {
          if (type.name().equalsIgnoreCase(name.trim()))
            return type;
        }
      }
      return TOPO;
    }
  }

  final MapType mapType;

  /** True until a centre is set: the map then keeps the extent of its layers. */
  boolean skipCenter = true;

  double centerLatitude = Double.NaN;

  double centerLongitude = Double.NaN;

  int zoomLevel = 0;

  public MapOptions(MapType mapType) {
    this.mapType = mapType;
  }

  /**
   * Centres the map on the given WGS84 location once its base layer has loaded.
   */
  public void setCenter(double latitude, double longitude) {
    centerLatitude = latitude;
    centerLongitude = longitude;
    skipCenter = false;
  }

  /**
   * The level of the base layer's tiles to show at the centre.
   */
  public void setZoom(int zoomLevel) {
    this.zoomLevel = zoomLevel;
  }
}
