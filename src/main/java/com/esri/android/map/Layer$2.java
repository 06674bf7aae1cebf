package com.esri.android.map;

class Layer$2 implements Runnable {
  final Layer layer;

  Layer$2(Layer layer) {
    this.layer = layer;
  }

  /**
   * Runs the layer's initialization on whichever executor thread runs this task.
   */
  @Override
  public void run() {
    layer.initLayer();
  }
}
