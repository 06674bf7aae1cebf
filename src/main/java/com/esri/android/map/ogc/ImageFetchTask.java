/*
 * Runnable that hands one tile to its layer's fetchImage so the fetch runs on an executor.
 */
package com.esri.android.map.ogc;

class ImageFetchTask implements Runnable {

  final ImageLayer layer;
  final CachedTile image;

  ImageFetchTask(ImageLayer layer, CachedTile image) {
    this.layer = layer;
    this.image = image;
  }

  @Override
  public void run() {
    layer.fetchImage(image);
  }

}
