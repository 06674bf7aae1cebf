/*
 * Draws a callout outline as one closed path: a rounded rectangle fitted into the area Anchor
 * leaves for the body, with the arrow spliced in at the current anchor's corner or edge. The path
 * is filled with the style's background and stroked with its frame colour or a highlight. The
 * anchor comes from the style or from an index via applyAnchor. A FLOATING anchor is stored as
 * LOWER_MIDDLE with a flag, and only then does setAnchorIfAllowed accept a new anchor, which is
 * how CalloutPopupWindow and RefreshTask turn a floating callout away from the view's edges.
 */
package com.esri.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

/**
 * Callout bubble: a rounded rectangle with an arrow pointing in the direction
 * of its anchor.
 */
class BubbleShape extends Shape {

        private CalloutStyle style;
        private Anchor anchor;
        /** Arrow vertexes, calculated on each draw */
        private float [] arrowPoints;
        /**
         * True only when the last applied anchor was FLOATING; it gates setAnchorIfAllowed.
         */
        private boolean floating;
        /**
         * Set while a callout is being dragged; it switches the frame to a thicker cyan stroke.
         */
        private boolean highlighted;

        /**
         * Initializes shape with the given style.
         */
        public BubbleShape(CalloutStyle style) {
                setStyle(style);
        }

        final CalloutStyle getStyle() {
                return this.style;
        }

        Anchor getAnchor() {
                return this.anchor;
        }

        void setAnchor(int anchorIndex) {
                this.applyAnchor(Anchor.fromIndex(anchorIndex));
        }

        /**
         * Does nothing for a fixed anchor, so a placement chosen through the style or setAnchor is
         * never overridden by adjust results.
         */
        void setAnchorIfAllowed(Anchor newAnchor) {
                if (this.floating) {
                        this.anchor = newAnchor;
                }
        }

        /**
         * Sets style for this shape.
         *
         * @param style
         *            Style to set. Null is ignored.
         */
        public void setStyle(CalloutStyle style) {
                if (style == null) {
                        return;
                }
                this.style = style;
                // Applying a style also resets the anchor from it, dropping any anchor set earlier
                // through setAnchor or adjust.
                this.setAnchor(this.style.getAnchor());
        }

        /** Toggles highlighted rendering based on boolean parameter. */
        public void setHighlighted(boolean highlighted) {
                this.highlighted = highlighted;
        }

        /**
         * Clears the floating flag first, so switching to a fixed anchor stops later adjust
         * results from being taken.
         */
        void applyAnchor(Anchor anchor) {
                this.anchor = anchor;
                this.floating = false;
                if (anchor == Anchor.FLOATING) {
                        this.floating = true;
                        this.anchor = Anchor.LOWER_MIDDLE;
                }
        }

        boolean isFloating() {
                return this.floating;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {

                Rect bounds = canvas.getClipBounds();
                RectF decoratedBounds = this.anchor.getContentRect(bounds);
                paint.setAntiAlias(true);
                this.arrowPoints = this.anchor.getArrowPoints(bounds);
                Path path = new Path();
                // Corner arcs are drawn in a square of side cornerCurve, so their radius equals
                // the style value, capped so the square is at most half the body's shorter side.
                // With style 10 and a 200 by 80 body this is min(20, 40) = 20; with style 30 it is
                // 40.
                int cornerCurve = Math
                                .min(
                                                this.style.getCornerCurve() * 2,
                                                (int) Math.min(decoratedBounds.bottom - decoratedBounds.top,
                                                                decoratedBounds.right - decoratedBounds.left) / 2);

                RectF arc = new RectF(0f, 0f, cornerCurve, cornerCurve);
                arc.offsetTo(decoratedBounds.left, decoratedBounds.top);
                // The outline runs clockwise from the top-left corner. When the arrow takes that
                // corner, the path starts at the arrow's first base point instead of at an arc.
                if (this.anchor == Anchor.UPPER_LEFT_CORNER) {
                        path.moveTo(this.arrowPoints[4], this.arrowPoints[5]);
                        this.appendArrow(this.arrowPoints, path);
                } else {
                        // addArc opens the contour; each later arcTo joins its arc to the previous
                        // point with a straight line, and those lines form the bubble's straight
                        // sides.
                        path.addArc(arc, 180, 90);
                }
                // Edge arrows are inserted between the two corner arcs of their side, which is why
                // their base points must come in clockwise order.
                if (this.anchor == Anchor.UPPER_MIDDLE) {
                        this.appendArrow(this.arrowPoints, path);
                }
                arc.offsetTo(decoratedBounds.right - cornerCurve, decoratedBounds.top);
                if (this.anchor == Anchor.UPPER_RIGHT_CORNER) {
                        this.appendArrow(this.arrowPoints, path);
                } else {
                        path.arcTo(arc, 270, 90);
                }
                if (this.anchor == Anchor.RIGHT_MIDDLE) {
                        this.appendArrow(this.arrowPoints, path);
                }
                arc.offsetTo(decoratedBounds.right - cornerCurve, decoratedBounds.bottom
                                - cornerCurve);
                if (this.anchor == Anchor.LOWER_RIGHT_CORNER) {
                        this.appendArrow(this.arrowPoints, path);
                } else {
                        path.arcTo(arc, 0, 90);
                }
                if (this.anchor == Anchor.LOWER_MIDDLE) {
                        this.appendArrow(this.arrowPoints, path);
                }
                arc.offsetTo(decoratedBounds.left, decoratedBounds.bottom - cornerCurve);
                if (this.anchor == Anchor.LOWER_LEFT_CORNER) {
                        this.appendArrow(this.arrowPoints, path);
                } else {
                        path.arcTo(arc, 90, 90);
                }
                if (this.anchor == Anchor.LEFT_MIDDLE) {
                        this.appendArrow(this.arrowPoints, path);
                }

                path.close();
                paint.setStyle(Paint.Style.FILL);
                // setColor also sets the alpha, so the style's alpha has to be applied after it.
                paint.setColor(this.style.getBackgroundColor());
                paint.setAlpha(this.style.getBackgroundAlpha());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                if (this.highlighted) {
                        paint.setColor(Color.CYAN);
                        paint.setStrokeWidth(3);
                } else {
                        paint.setColor(this.style.getFrameColor());
                        paint.setStrokeWidth(1);
                }
                canvas.drawPath(path, paint);
        }

        private void appendArrow(float[] arrowPoints, Path path) {
                // One base corner, the tip, then the other base corner
                path.lineTo(arrowPoints[4], arrowPoints[5]);
                path.lineTo(arrowPoints[2], arrowPoints[3]);
                path.lineTo(arrowPoints[0], arrowPoints[1]);
        }
}
