/*
 * Describes where a callout bubble's arrow sits and derives the geometry the bubble needs for each
 * placement. That geometry is the three arrow vertices inside a drawing rectangle, the margins
 * reserved for the arrow, the rectangle left for the rounded body, and the shift that puts the
 * arrow tip on a screen point. BubbleShape draws with getContentRect and getArrowPoints.
 * CalloutPopupWindow and RefreshTask size and place the window with getPadding and getArrowOffset,
 * and use adjust to pick a neighbouring placement when the callout would leave the view. Every
 * arrow size derives from ARROW_LENGTH, so changing it moves all results together.
 */
package com.esri.android.map;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Shape anchor point
 *
 */
enum Anchor {
        /**
         * Declaration order matters: fromIndex maps indexes 0 to 8 to these constants in this
         * order, which runs clockwise around the bubble starting at the upper left corner.
         */
        UPPER_LEFT_CORNER,
        UPPER_MIDDLE,
        UPPER_RIGHT_CORNER,
        RIGHT_MIDDLE,
        LOWER_RIGHT_CORNER,
        LOWER_MIDDLE,
        LOWER_LEFT_CORNER,
        LEFT_MIDDLE,
        /**
         * FLOATING is not drawn as such: BubbleShape.applyAnchor stores it as LOWER_MIDDLE plus a
         * floating flag, and the geometry methods below reach it only through their default
         * branches.
         */
        FLOATING;
        /** Arrow length */
        final static int ARROW_LENGTH = 20;
        /**
         * Distance from the tip, along each axis, to the far base corner of a corner arrow. It is
         * set in the static block because it depends on HALF_ARROW_WIDTH; with ARROW_LENGTH 20 it
         * is 20 + 23.094 * sin(45°) ≈ 36.33.
         */
        final static float ARROW_DIAGONAL;
        /**
         * Half the base of an equilateral triangle whose height is ARROW_LENGTH, since height =
         * side * sin(60°): 20 / 0.866 / 2 ≈ 11.547, so the full base is about 23.09 pixels.
         */
        final static float HALF_ARROW_WIDTH = (float) (ARROW_LENGTH
                        / Math.sin(Math.PI / 3) / 2);
        static {
                // The full base width. A corner arrow's base is laid at 45 degrees, so its two
                // base corners differ by width * sin(45°) ≈ 16.33 along each axis, putting the
                // near corner at ARROW_LENGTH and the far one at ARROW_DIAGONAL.
                float halfDiag = HALF_ARROW_WIDTH * 2;
                double anchorAngle = Math.PI / 4;
                ARROW_DIAGONAL = ARROW_LENGTH
                                + (float) (halfDiag * Math.sin(anchorAngle));
        }

        /**
         * Any index outside 0 to 8, such as -1 or 9, falls back to LOWER_LEFT_CORNER rather than
         * failing.
         */
        static Anchor fromIndex(int index) {
                switch (index) {
                case 0:
                        return UPPER_LEFT_CORNER;
                case 1:
                        return UPPER_MIDDLE;
                case 2:
                        return UPPER_RIGHT_CORNER;
                case 3:
                        return RIGHT_MIDDLE;
                case 4:
                        return LOWER_RIGHT_CORNER;
                case 5:
                        return LOWER_MIDDLE;
                case 6:
                        return LOWER_LEFT_CORNER;
                case 7:
                        return LEFT_MIDDLE;
                case 8:
                        return FLOATING;
                default:
                        return LOWER_LEFT_CORNER;
                }
        }

        /**
         * Vertexes marking the tip of the arrow when using this anchor style.
         *
         * @param bounds
         *            Bounds to use to put points in the right place
         * @return New array with 3 points
         */
        float[] getArrowPoints(Rect bounds) {
                // Returns three x,y pairs: indexes 2,3 are the tip on the bounds' corner or edge
                // midpoint, and the base corners at 4,5 and 0,1 are ordered so that BubbleShape,
                // walking the outline clockwise, reaches 4,5 first. For UPPER_LEFT_CORNER on
                // bounds (0,0,200,100) this gives (36.33,20), (0,0), (20,36.33).
                int left = bounds.left;
                int bottom = bounds.bottom;
                int right = bounds.right;
                int top = bounds.top;
                switch (this) {
                case UPPER_LEFT_CORNER:
                        return new float[] { left + ARROW_DIAGONAL,
                                        top + ARROW_LENGTH, left, top, left + ARROW_LENGTH,
                                        top + ARROW_DIAGONAL };
                case UPPER_RIGHT_CORNER:
                        return new float[] { right - ARROW_LENGTH,
                                        top + ARROW_DIAGONAL, right, top, right - ARROW_DIAGONAL,
                                        top + ARROW_LENGTH };
                case LOWER_RIGHT_CORNER:
                        return new float[] { right - ARROW_DIAGONAL,
                                        bottom - ARROW_LENGTH, right, bottom, right - ARROW_LENGTH,
                                        bottom - ARROW_DIAGONAL };
                case LOWER_LEFT_CORNER:
                        return new float[] { left + ARROW_LENGTH,
                                        bottom - ARROW_DIAGONAL, left, bottom, left + ARROW_DIAGONAL,
                                        bottom - ARROW_LENGTH };
                case LOWER_MIDDLE:
                        // Edge midpoints use integer division, so an odd width such as 201 centres
                        // at 100 before the float half width is added; bounds (0,0,200,100) give
                        // (88.45,80), (100,100), (111.55,80).
                        return new float[] { left + (right - left) / 2
                                        - HALF_ARROW_WIDTH, bottom - ARROW_LENGTH,
                                        left + (right - left) / 2, bottom, left + (right - left) / 2
                                                        + HALF_ARROW_WIDTH, bottom - ARROW_LENGTH };
                case UPPER_MIDDLE:
                        return new float[] { left + (right - left) / 2
                                        + HALF_ARROW_WIDTH, top + ARROW_LENGTH,
                                        left + (right - left) / 2, top, left + (right - left) / 2
                                                        - HALF_ARROW_WIDTH, top + ARROW_LENGTH };
                case LEFT_MIDDLE:
                        return new float[] { left + ARROW_LENGTH,
                                        top + (bottom - top) / 2 - HALF_ARROW_WIDTH, left,
                                        top + (bottom - top) / 2, left + ARROW_LENGTH,
                                        top + (bottom - top) / 2 + HALF_ARROW_WIDTH };
                case RIGHT_MIDDLE:
                        return new float[] { right - ARROW_LENGTH,
                                        top + (bottom - top) / 2 + HALF_ARROW_WIDTH, right,
                                        top + (bottom - top) / 2, right - ARROW_LENGTH,
                                        top + (bottom - top) / 2 - HALF_ARROW_WIDTH };
                // FLOATING gets the same arrow as LOWER_MIDDLE.
                default:
                        return new float[] { left + (right - left) / 2
                                        - HALF_ARROW_WIDTH, bottom - ARROW_LENGTH,
                                        left + (right - left) / 2, bottom, left + (right - left) / 2
                                                        + HALF_ARROW_WIDTH, bottom - ARROW_LENGTH };
                }
        }

        /** Padding values based on anchor to make room for the arrow. */
        final int[] getPadding() {
                // Returns margins in the order left, top, right, bottom; CalloutPopupWindow passes
                // them to setMargins and adds them to the content size. Corner anchors reserve
                // ARROW_LENGTH on the two sides meeting at the tip, and middle anchors reserve it
                // on their own side. Left and right anchors also take half a length from the top
                // and bottom, matching getContentRect.
                switch (this) {
                case UPPER_LEFT_CORNER:
                        return new int[] { ARROW_LENGTH, ARROW_LENGTH, 0, 0 };
                case LOWER_LEFT_CORNER:
                        return new int[] { ARROW_LENGTH, 0, 0, ARROW_LENGTH };
                case UPPER_MIDDLE:
                        return new int[] { 0, ARROW_LENGTH, 0, 0 };
                case LOWER_MIDDLE:
                        return new int[] { 0, 0, 0, ARROW_LENGTH };
                case LEFT_MIDDLE:
                        return new int[] { ARROW_LENGTH, ARROW_LENGTH / 2, 0,
                                        ARROW_LENGTH / 2 };
                case RIGHT_MIDDLE:
                        return new int[] { 0, ARROW_LENGTH / 2, ARROW_LENGTH,
                                        ARROW_LENGTH / 2 };
                case UPPER_RIGHT_CORNER:
                        return new int[] { 0, ARROW_LENGTH, ARROW_LENGTH, 0 };
                case LOWER_RIGHT_CORNER:
                        return new int[] { 0, 0, ARROW_LENGTH, ARROW_LENGTH };
                default:
                        // Only FLOATING reaches this branch, and it reserves no margin.
                        return new int[] { 0, 0, 0, 0 };
                }
        }

        /**
         * Offset to apply to coordinates so callout shows in the right place.
         *
         * @param width
         *            Callout width
         * @param height
         *            Callout height
         * @return Offset to apply on x and y (values will be zero or negative).
         */
        final int[] getArrowOffset(int width, int height) {
                // Returns the shift from the anchored screen point to the window's top-left, which
                // is the tip's position inside a window of the given size, negated, so the tip
                // lands on the point. For LOWER_MIDDLE with a 200 by 100 window the shift is
                // (-100,-100), putting the bottom centre on the point. Halves truncate toward
                // zero, so a width of 201 gives -100.
                switch (this) {
                case LEFT_MIDDLE:
                        return new int[] { 0, -height / 2 };
                case RIGHT_MIDDLE:
                        return new int[] { -width, -height / 2 };
                case LOWER_MIDDLE:
                        return new int[] { -width / 2, -height };
                case UPPER_MIDDLE:
                        return new int[] { -width / 2, 0 };
                case LOWER_LEFT_CORNER:
                        return new int[] { 0, -height };
                case UPPER_RIGHT_CORNER:
                        return new int[] { -width, 0 };
                case LOWER_RIGHT_CORNER:
                        return new int[] { -width, -height };
                // UPPER_LEFT_CORNER has its tip at the window's own top-left, so it shares the
                // zero shift with FLOATING.
                default:
                        return new int[] { 0, 0 };
                }
        }

        /**
         * Calculates content area available when using this anchor.
         *
         * @param bounds
         *            Modifiable canvas area
         * @return Defined content area in pixels
         */
        final RectF getContentRect(Rect bounds) {
                // Removes the same arrow space as getPadding, leaving the rectangle for the
                // rounded body. For bounds (0,0,200,100), LOWER_MIDDLE gives (0,0,200,80) and
                // LEFT_MIDDLE gives (20,10,200,90).
                switch (this) {
                case UPPER_LEFT_CORNER:
                        return new RectF(ARROW_LENGTH + bounds.left, ARROW_LENGTH
                                        + bounds.top, bounds.right, bounds.bottom);
                case UPPER_MIDDLE:
                        return new RectF(bounds.left, ARROW_LENGTH + bounds.top,
                                        bounds.right, bounds.bottom);
                case UPPER_RIGHT_CORNER:
                        return new RectF(bounds.left, ARROW_LENGTH + bounds.top,
                                        bounds.right - ARROW_LENGTH, bounds.bottom);
                case RIGHT_MIDDLE:
                        return new RectF(bounds.left, ARROW_LENGTH / 2 + bounds.top,
                                        bounds.right - ARROW_LENGTH, bounds.bottom - ARROW_LENGTH
                                                        / 2);
                case LOWER_RIGHT_CORNER:
                        return new RectF(bounds.left, bounds.top, bounds.right
                                        - ARROW_LENGTH, bounds.bottom - ARROW_LENGTH);
                case LOWER_MIDDLE:
                        return new RectF(bounds.left, bounds.top, bounds.right,
                                        bounds.bottom - ARROW_LENGTH);
                case LOWER_LEFT_CORNER:
                        return new RectF(ARROW_LENGTH + bounds.left, bounds.top,
                                        bounds.right, bounds.bottom - ARROW_LENGTH);
                case LEFT_MIDDLE:
                        return new RectF(ARROW_LENGTH + bounds.left, ARROW_LENGTH / 2
                                        + bounds.top, bounds.right, bounds.bottom - ARROW_LENGTH
                                        / 2);
                // FLOATING keeps the body above a bottom arrow, as LOWER_MIDDLE does.
                default:
                        return new RectF(bounds.left, bounds.top, bounds.right,
                                        bounds.bottom - ARROW_LENGTH);
                }
        }

		/**
		 * Takes the view size, the anchored screen point and the callout size, and returns a
		 * neighbouring anchor when the callout would cross a view edge. Conditions are checked in
		 * order and the first match wins; if none matches it returns this, as it always does for
		 * FLOATING. The result is not checked again, so one call moves at most one step. Example:
		 * LOWER_MIDDLE at x 50 with width 200 has 50 < 100, so it becomes LOWER_LEFT_CORNER, which
		 * extends right from the point.
		 */
		public final Anchor adjust(int viewWidth, int viewHeight, int screenX, int screenY, int width, int height) {
			switch (this) {
            case LOWER_LEFT_CORNER:
                    if (screenX + width > viewWidth) {
                            return LOWER_MIDDLE;
                    } else if (screenY < height) {
                            return LEFT_MIDDLE;
                    }
                    break;
            case UPPER_RIGHT_CORNER:
                    if (screenX < width) {
                            return UPPER_MIDDLE;
                    } else if (screenY + height > viewHeight) {
                            return RIGHT_MIDDLE;
                    }
                    break;
            case UPPER_LEFT_CORNER:
                    if (screenX + width > viewWidth) {
                            return UPPER_MIDDLE;
                    } else if (screenY + height > viewHeight) {
                            return LEFT_MIDDLE;
                    }
                    break;
            case LOWER_RIGHT_CORNER:
                    if (screenX < width) {
                            return LOWER_MIDDLE;
                    } else if (screenY < height) {
                            return RIGHT_MIDDLE;
                    }
                    break;
            case LOWER_MIDDLE:
                    if (screenX < width / 2) {
                            return LOWER_LEFT_CORNER;
                    } else if (screenX + width / 2 > viewWidth) {
                            return LOWER_RIGHT_CORNER;
                    } else if (screenY < height) {
                            return UPPER_MIDDLE;
                    }
                    break;
            case UPPER_MIDDLE:
                    if (screenX < width / 2) {
                            return UPPER_LEFT_CORNER;
                    } else if (screenX + width / 2 > viewWidth) {
                            return UPPER_RIGHT_CORNER;
                    } else if (screenY + height > viewHeight) {
                            return LOWER_MIDDLE;
                    }
                    break;
            case LEFT_MIDDLE:
                    if (screenX + width > viewWidth) {
                            return RIGHT_MIDDLE;
                    } else if (screenY + height / 2 > viewHeight) {
                            return LOWER_LEFT_CORNER;
                    } else if (screenY < height / 2) {
                            return UPPER_LEFT_CORNER;
                    }
                    break;
            case RIGHT_MIDDLE:
                    if (screenX < width) {
                            return LEFT_MIDDLE;
                    } else if (screenY + height / 2 > viewHeight) {
                            return LOWER_RIGHT_CORNER;
                    } else if (screenY < height / 2) {
                            return UPPER_RIGHT_CORNER;
                    }
                    break;
            }
			
			return this;
		}

}
