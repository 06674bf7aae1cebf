package com.pellelio.britainroadatlas;

/**
 * Shapes MeasureTool can draw; MeasureTapListener compares MeasureTool.mode with these.
 */
final class DrawMode {
    static final int POINT = 0;
    static final int POLYLINE = 1;
    static final int POLYGON = 2;
    static final int ENVELOPE = 3;

    private DrawMode() {
    }
}
