/*
 * Turns path and stroke coordinates into anti-aliased, filled pixels in the pixel array of a
 * Surface. In mode 1, lineTo feeds points to a Tracker, and closePath or closePathAt flushes it.
 * In mode 0, strokeTo hands segments straight to addEdge between beginStroke and endStroke.
 * addEdge rounds fixed-point coordinates to pixels, optionally projects them, and widens
 * minY/maxY. It files sloped edges in edgeList and flat ones in spanList. When a path closes,
 * blendSpans tints the flat spans, and sweepEdges walks scanlines downward, ordering active edges
 * and filling between pairs through fillBetweenEdges and intersectEdge. The Edge pools are reused
 * across paths, and their counts are cleared after each close.
 */
package unnamed;

final class Rasterizer {

    /**
     * Added to every fixed-point coordinate in addEdge before the right shift, so it moves the
     * point where the shift cuts off the fraction.
     */
    private static final int dither = Tracker.ROUND_OFFSET;
    /**
     * Number of fractional bits in edge coordinates: strokeTo and setProjection shift pixel values
     * up by it, and addEdge and needsSubdivision shift back down.
     */
    private static final int shift = Tracker.SUBPIXEL_SHIFT;
    
    /**
     * Supplies the pixels, stride, masks, colors and alpha table that every drawing method reads
     * and writes.
     */
    private Surface target;

    /**
     * collects the points passed to lineTo; flushed into edges by
     * closePath/closePathAt.
     */
    private Tracker tracker;

    /**
     * pool of Edge objects. when we run out and need more, we allocate
     * in batches; shrinkPools drops oversized pools.
     */
    private Edge[] edgeList;
    /**
     * Pool of horizontal spans filled by addEdge and drawn by blendSpans; only the first spanCount
     * entries are live for the current path.
     */
    private Edge[] spanList;
    /**
     * Number of live entries at the front of edgeList; sweepEdges uses slot edgeCount as its
     * sentinel, so the pool must hold one more.
     */
    private int edgeCount;
    private int spanCount;

    /**
     * Half of this value is the horizontal centre that both addEdge and needsSubdivision project
     * around.
     */
    private int fixedWidth;

    /**
     * 0 = edges are added directly through strokeTo, 1 = points go through
     * the tracker. set by beginGradient/beginSolid/beginStroke/resetPath.
     */
    private int mode;

    /**
     * vertical range of the added edges; bounds the sweep and lets
     * closePath drop paths that lie outside the view.
     */
    private int minY;
    private int maxY;

    /**
     * current scanline. the sweep walks this from high to low.
     */
    private int scanY;

    /**
     * Holds perspective while beginStroke forces it off; endStroke copies it back.
     */
    private boolean savedPerspective;
    /**
     * With lastX, the last point accepted; lineTo drops exact repeats of it, and closePath
     * resubmits it when the tracker did not take it.
     */
    int lastY;
    /**
     * Set to null at the start of each addEdge call and left pointing at the last pool entry
     * filled, so it stays null when nothing was stored.
     */
    private Edge currentEdge;

    private int lastX;
    /**
     * First point of the current stroke outline; flushStroke draws the closing edge back to it.
     */
    private int startX;
    private int startY;

    private boolean hasPoint = false;
    private boolean perspective;
    /**
     * Last answer from tracker.extend or tracker.advance; when false, closePath and closePathAt
     * resubmit the final point before flushing.
     */
    private boolean tracking = true;
    /**
     * lineTo forwards its endHint to tracker.advance only while this is true.
     */
    private boolean startPending = true;
    /**
     * Path progress: 0 before any point, 1 after tracker.start, 2 once tracker.extend has accepted
     * a second point; only phase 2 paths get flushed.
     */
    private int phase;
    /**
     * Counts edges appended by appendEdge that lack flag 0x2000.
     */
    private int segmentCount;
    /**
     * Stroke progress: 0 means no start point yet; otherwise 1 for the start point plus one per
     * accepted segment.
     */
    private int pendingSegments;
    /**
     * Pixel bounds of the view: top and bottom limit scanlines and spans, left and right clip edge
     * and interior pixels.
     */
    private int viewTop;
    private int viewBottom;
    private int viewLeft;
    private int viewRight;
    /**
     * Projection parameters, stored in fixed point by setProjection.
     */
    private int projDepth;
    private int projDepthBack;
    private int projLateral;
    private int projLateralBack;

    /**
     * makes a rasterizer whose view covers the whole surface.
     * fixedWidth is the view width shifted up by <em>shift</em> so it
     * is in the same space as edge coordinates.
     */
    Rasterizer(Surface target) {
        this.target = target;
        viewLeft = 0;
        viewRight = target.width;
        viewTop = 0;
        viewBottom = target.height;
        // Subtraction binds tighter than <<, so the whole width is shifted; with a shift of 4, a
        // 320-pixel view gives 5120.
        fixedWidth = viewRight - viewLeft << shift;
        tracker = new Tracker(this);
        // An empty range: the first edge added lowers minY and raises maxY from these extremes.
        minY = Integer.MAX_VALUE;
        maxY = -minY;
        phase = 0;
    }

    /**
     * Between beginStroke and endStroke a value set here lasts only until endStroke restores
     * savedPerspective.
     */
    final void setPerspective(boolean perspective) {
        this.perspective = perspective;
    }

    /**
     * The arguments land in differently named fields (projScale in projDepthBack, projAngle in
     * projLateral, projLateral in projLateralBack), and the projection formulas read the fields,
     * so argument order matters. savedPerspective is set too, so the next endStroke keeps this
     * choice.
     */
    final void setProjection(int projDepth, int projScale, int projAngle, int projLateral, boolean perspective) {
        this.projDepth = projDepth << shift;
        this.projDepthBack = projScale << shift;
        this.projLateral = projAngle << shift;
        this.projLateralBack = projLateral << shift;
        this.perspective = perspective;
        this.savedPerspective = perspective;
    }

    /**
     * Grows the edge pool to at least 41 slots and the span pool to at least 11; ensureCapacity
     * never shrinks, so larger pools stay as they are.
     */
    final void reset() {
        ensureCapacity(40, false);
        ensureCapacity(10, true);
        pendingSegments = 0;
    }

    /**
     * A pool is dropped only above 80 edges or 40 spans, so pools grown by one large path are let
     * go while normal-sized ones are kept.
     */
    final void shrinkPools() {
        // After a pool is dropped here, reset() must run before any edge is added again: addEdge
        // reads spanList.length and appendEdge reads edgeList.length, so a null pool would throw.
        // beginStroke regrows only the edge pool.
        if (edgeList != null && edgeList.length > 80) {
            edgeList = null;
        }
        if (spanList != null && spanList.length > 40) {
            spanList = null;
        }
        spanCount = 0;
        edgeCount = 0;
    }

    /**
     * Starts a mode 1 path drawn through the tracker, clearing every count and progress field so
     * leftovers from an earlier path cannot be drawn.
     */
    final void beginGradient(int color, int solidColor, int gradColor) {
        mode = 1;
        tracking = true;
        hasPoint = false;
        phase = 0;
        spanCount = 0;
        edgeCount = 0;
        // -1 marks that nothing is recorded yet; closePath flushes only once the tracker has set
        // this above 0.
        tracker.endMarkIndex = -1;
        tracker.setBase(color);
        Surface t = target;
        t.borderColor = 0xFF000000;
        // The fill color carries the same 0x4000000 bit that blended interior fills write, so
        // copied fills and blended fills are tagged alike.
        t.solidColor = 0x04000000 | solidColor & 0xFFFFFF;
        // 0xFF000000 means "no alternate color"; edge pixels then blend toward solidColor instead
        // of altColor.
        if (gradColor == 0xFF000000) {
            t.hasAltColor = false;
        } else {
            t.hasAltColor = true;
            t.altColor = gradColor & 0xFFFFFF;
        }
        // blend 0 makes fillBetweenEdges copy solidColor into the interior instead of mixing it
        // with the pixels already there.
        t.blend = 0;
        // colorRow holds 64 copies of the fill so fillBetweenEdges can copy long interior runs in
        // chunks with System.arraycopy.
        for (int i = 0; i < 64; i++) {
            t.colorRow[i] = t.solidColor;
        }
        t.setup(true, true);
    }

    /**
     * start a mode 0 path with the given fill color, alternate color
     * and blend amount.
     */
    final void beginSolid(int color, int alpha, int mask) {
        mode = 0;
        tracking = true;
        hasPoint = false;
        phase = 0;
        spanCount = 0;
        edgeCount = 0;
        Surface t = target;
        t.borderColor = 0xFF000000;
        // Unlike beginGradient, the fill keeps no tag bits in its top byte.
        t.solidColor = color & 0xFFFFFF;
        if (alpha == 0xFF000000) {
            t.hasAltColor = false;
        } else {
            t.hasAltColor = true;
            t.altColor = alpha & 0xFFFFFF;
        }
        // A blend above 0 makes interior runs mix solidColor into the existing pixels, weighted
        // blend/256, instead of overwriting them.
        t.blend = mask;
        for (int i = 0; i < 64; i++) {
            t.colorRow[i] = t.solidColor;
        }
        t.setup(false, false);
    }

    final void flushSurface(boolean force) {
        target.setup(true, false);
    }

    /**
     * Uses the same test lineTo applies before dropping a point: with no point yet, every point
     * counts as different.
     */
    final boolean differsFromLast(int p1, int p2) {
        if (hasPoint) {
            if (p1 == lastX && p2 == lastY) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Clears the per-path state the way beginGradient does, without touching the surface colors;
     * minY and maxY are left for closePath to reset.
     */
    final void resetPath(boolean clear) {
        mode = 1;
        startPending = true;
        segmentCount = 0;
        spanCount = 0;
        edgeCount = 0;
        tracking = true;
        hasPoint = false;
        phase = 0;
        tracker.endMarkIndex = -1;
        pendingSegments = 0;
    }

    final void lineTo(int nextX, int nextY, boolean endHint) {
        if (hasPoint) {
            if (nextX == lastX && nextY == lastY) {
                return;
            }
        }
        // The end hint reaches the tracker only while startPending is set.
        boolean endHintHere = endHint && startPending;
        // Phase 0 starts the tracker; phase 1 tries to extend it and moves on only if that is
        // accepted; later points go to advance.
        switch (phase) {
            case 0:
                tracker.start(nextX, nextY);
                phase = 1;
                tracking = true;
                break;
            case 1:
                tracking = tracker.extend(nextX, nextY);
                if (tracking) {
                    phase = 2;
                }
                break;
            default:
                tracking = tracker.advance(nextX, nextY, endHintHere);
                break;
        }
        // The point is recorded even when the tracker rejected it, so closePath can resubmit it.
        lastX = nextX;
        lastY = nextY;
        hasPoint = true;
    }

    /**
     * finish a path. in mode 1 the tracker is flushed into spans and
     * edges, which blendSpans() and sweepEdges() then draw.
     */
    final void closePath() {
        if (mode == 1) {
            // The final point was not accepted, so it is offered once more, as an end point when
            // the tracker is past its second point.
            if (phase > 0 && !tracking) {
                if (phase > 1) {
                    tracking = tracker.advance(lastX, lastY, true);
                } else {
                    tracking = tracker.extend(lastX, lastY);
                    if (tracking) {
                        phase = 2;
                    }
                }
            }
            // Only a path that reached phase 2 and has an end mark past 0 is flushed; anything
            // else is discarded without drawing.
            if (phase == 2 && tracker.endMarkIndex > 0) {
                tracker.flush();
                // The whole path is below viewBottom or above row 0, so its collected spans and
                // edges are thrown away.
                if (minY > viewBottom || maxY < 0) {
                    spanCount = 0;
                    edgeCount = 0;
                }
            } else {
                spanCount = 0;
                edgeCount = 0;
            }
            if (spanCount > 0) {
                blendSpans();
            }
            // Filling needs at least one pair of edges, so a lone edge is never swept.
            if (edgeCount > 1) {
                sweepEdges();
            }
        }
        // Cleared whether or not anything was drawn, so the next path starts with empty pools,
        // phase 0 and an empty Y range.
        spanCount = 0;
        edgeCount = 0;
        hasPoint = false;
        tracking = true;
        phase = 0;
        tracker.endMarkIndex = -1;
        minY = Integer.MAX_VALUE;
        maxY = -minY;
    }

    /**
     * like closePath, but the tracker is closed at the given point.
     */
    final void closePathAt(int targetX, int targetY) {
        if (mode == 1) {
            if (phase > 0 && !tracking) {
                if (phase > 1) {
                    tracking = tracker.advance(lastX, lastY, true);
                } else {
                    tracking = tracker.extend(lastX, lastY);
                    if (tracking) {
                        phase = 2;
                    }
                }
            }
            if (phase == 2 && tracker.endMarkIndex > 0) {
                // The one difference from closePath: the tracker is closed at the given point,
                // with the current perspective setting, instead of flushed.
                tracker.closeAt(targetX, targetY, perspective);
                if (minY > viewBottom || maxY < 0) {
                    spanCount = 0;
                    edgeCount = 0;
                }
            } else {
                spanCount = 0;
                edgeCount = 0;
            }
            if (spanCount > 0) {
                blendSpans();
            }
            if (edgeCount > 1) {
                sweepEdges();
            }
        }
        spanCount = 0;
        edgeCount = 0;
        hasPoint = false;
        tracking = true;
        phase = 0;
        tracker.endMarkIndex = -1;
        minY = Integer.MAX_VALUE;
        maxY = -minY;
    }

    /**
     * enter stroke mode. the edge pool is made to hold at least
     * <em>width</em> entries (never fewer than 40); perspective is
     * switched off until endStroke.
     */
    final void beginStroke(int width, boolean endHint) {
        mode = 0;
        if (width < 40) {
            width = 40;
        }
        // Grows edgeList ahead of time, so a stroke of up to width segments does not need to
        // regrow the pool.
        ensureCapacity(width, false);
        hasPoint = false;
        phase = 0;
        segmentCount = 0;
        spanCount = 0;
        edgeCount = 0;
        minY = Integer.MAX_VALUE;
        // A stroke starts with an empty minY and perspective off, so its edges are added without
        // projection.
        target.setup(false, false);
        savedPerspective = perspective;
        perspective = false;
        pendingSegments = 0;
    }

    final void strokeTo(int x, int y) {
        // Strokes run only in mode 0; in mode 1, points must go through lineTo.
        if (mode != 0) {
            return;
        }
        // No start point yet: the first point of a new outline is recorded with no edge added, and
        // pendingSegments becomes 1.
        if (pendingSegments <= 0) {
            if (mode == 0) {
                if (pendingSegments > 2) {
                    flushStroke();
                }
                pendingSegments = 1;
                lastX = startX = x;
                lastY = startY = y;
                phase = 2;
                hasPoint = true;
            }
            hasPoint = true;
            return;
        }
        int dx = x - lastX;
        int dy = y - lastY;
        // Points within two pixels (squared distance of 4 or less) are skipped, and lastX is not
        // moved, so small moves add up. From (10,10), a move to (12,10) gives 4 and is skipped,
        // and (13,10) gives 9 and is added. If addEdge stores nothing, the point is not taken
        // either.
        if (dx * dx + dy * dy > 4 && addEdge(lastX << shift, lastY << shift, x << shift, y << shift, 0x100)) {
            pendingSegments++;
            lastX = x;
            lastY = y;
        }
        hasPoint = true;
    }

    private void flushStroke() {
        // Closes the outline back to its start only when it has at least two segments (start point
        // plus two) and does not already end there.
        if (mode == 0 && pendingSegments > 2 && (lastX != startX || lastY != startY)) {
            addEdge(lastX << shift, lastY << shift, startX << shift, startY << shift, 0x100);
        }
        hasPoint = false;
        // With pendingSegments back at 0, the next strokeTo starts a new outline.
        phase = 1;
        pendingSegments = 0;
    }

    final void endStroke() {
        // The closing edge is added first so the sweep sees the full outline; spans are drawn only
        // when edges were present too.
        flushStroke();
        if (edgeCount > 1) {
            sweepEdges();
        }
        if (spanCount > 0 && edgeCount > 0) {
            blendSpans();
        }
        spanCount = 0;
        edgeCount = 0;
        phase = 0;
        // Restores the perspective setting that beginStroke saved.
        perspective = savedPerspective;
    }

    /**
     * check whether the segment from (px1,pk1) to (px2,pk2) is longer
     * than the squared pixel distance <em>threshold</em>; with
     * perspective on, the projected segment must be longer as well.
     */
    final boolean needsSubdivision(int px1, int pk1, int px2, int pk2, int threshold) {
        boolean result = false;
        // Subtraction happens before the shift, so dx and dy are whole-pixel differences.
        int dx = px2 - px1 >> shift;
        int dy = pk2 - pk1 >> shift;
        if (dx * dx + dy * dy > threshold) {
            result = true;
        }
        if (result && perspective) {
            // Projects both ends with the formula addEdge uses: x' = centre + L*(x - centre)/(L -
            // (y - depth)) and y' = back + L*depthBack/(L - (y - depth)), where L is projLateral.
            int halfWidth = fixedWidth >> 1;
            int depth = projDepth;
            int relX1 = px1 - halfWidth;
            int relX2 = px2 - halfWidth;
            int relY1 = pk1 - depth;
            int relY2 = pk2 - depth;
            int back = projLateralBack;
            int denom1 = projLateral - relY1;
            int toX = halfWidth + projLateral * relX1 / denom1;
            int toY = back + projLateral * projDepthBack / denom1;
            int denom2 = projLateral - relY2;
            int fromX = halfWidth + projLateral * relX2 / denom2;
            int fromY = back + projLateral * projDepthBack / denom2;
            dx = fromX - toX >> shift;
            dy = fromY - toY >> shift;
            // A segment stays marked for subdivision only if it is also longer than the threshold
            // after projection.
            if (dx * dx + dy * dy <= threshold) {
                result = false;
            }
        }
        return result;
    }

    /**
     * add one edge to the edge table. projects the coordinates if
     * perspective is on, rounds to pixel indices, and updates the
     * min/max Y range. horizontal edges become spans.
     */
    final boolean addEdge(int x1, int y1, int x2, int y2, int flags) {
        currentEdge = null;
        // Projects both end points around the view centre in fixed point before rounding, so
        // perspective applies to the stored pixel coordinates.
        if (perspective) {
            int t1 = fixedWidth >> 1;
            int t2 = projDepth;
            int dx1 = x1 - t1;
            int dx2 = x2 - t1;
            int dy1 = y1 - t2;
            int dy2 = y2 - t2;
            int fl = projLateralBack;
            int d1 = projLateral - dy1;
            x1 = t1 + projLateral * dx1 / d1;
            y1 = fl + projLateral * projDepthBack / d1;
            int d2 = projLateral - dy2;
            x2 = t1 + projLateral * dx2 / d2;
            y2 = fl + projLateral * projDepthBack / d2;
        }
        // Addition binds tighter than >>, so dither is added before dropping the fractional bits.
        x1 = x1 + dither >> shift;
        x2 = x2 + dither >> shift;
        y1 = y1 + dither >> shift;
        y2 = y2 + dither >> shift;
        int dxi = x2 - x1;
        int dyi = y2 - y1;
        // For an edge going down, the Y range takes its two ends as they are. For an edge going up
        // or a flat one, minY is taken one row below the lower end, because a split flat edge
        // reaches y2 + 1.
        if (dyi > 0) {
            int y = y1;
            if (y <= minY) {
                minY = y;
            }
            y = y2;
            if (y > maxY) {
                maxY = y;
            }
        } else {
            int y = y2;
            if (y <= minY) {
                minY = y - 1;
            }
            y = y1;
            if (y > maxY) {
                maxY = y;
            }
        }
        if (dyi == 0) {
            // A zero-length edge, or a flat edge with flag 0x2000, is dropped, and false tells
            // strokeTo the point was not taken.
            if (dxi == 0 || (flags & 0x2000) != 0) {
                return false;
            }
            int midX = x1 + (dxi >> 1);
            // A mode 0 flat edge longer than 3 pixels becomes two sloped edges meeting one row
            // lower at its middle. From x 10 to x 20 on row 50, midX is 15, giving edges
            // (10,50)-(15,51) and (20,50)-(15,51).
            if (mode == 0 && (dxi > 3 || dxi < -3)) {
                appendEdge(x1, y1, midX, y2 + 1, flags);
                appendEdge(x2, y2, midX, y2 + 1, flags);
            } else {
                // Other flat edges become spans, but only on rows strictly between viewTop and
                // viewBottom; blendSpans later picks the row to draw on from dirFlags.
                if (y1 < viewBottom && y1 > viewTop) {
                    int rowLen = spanList.length;
                    int dirFlags;
                    // Flag group 0x300 marks a left-to-right span with 2 and the reverse with 1;
                    // group 0x200 swaps those; flag 0x1000 adds bit 4.
                    if ((flags & 0xF00) == 768) {
                        dirFlags = x2 >= x1 ? 2 : 1;
                    } else if ((flags & 0xF00) == 512) {
                        dirFlags = x2 >= x1 ? 1 : 2;
                    } else {
                        dirFlags = 0;
                    }
                    if ((flags & 0x1000) != 0) {
                        dirFlags |= 4;
                    }
                    int leftX = x1;
                    int rightX = x2;
                    if (x1 > x2) {
                        leftX = x2;
                        rightX = x1;
                    }
                    if (rightX >= leftX) {
                        // The span pool grows by 4 at a time when full.
                        if (spanCount >= rowLen) {
                            ensureCapacity(spanCount + 4, true);
                        }
                        currentEdge = spanList[spanCount++];
                        currentEdge.set(leftX, y1, rightX, y1);
                        currentEdge.flags = dirFlags | flags;
                    }
                }
            }
        } else {
            appendEdge(x1, y1, x2, y2, flags);
        }
        return true;
    }

    /**
     * add one edge to the edge list. handles left/right direction
     * assignment based on the edge flags and grows the array if needed.
     */
    private final void appendEdge(int xStart, int yStart, int xEnd, int yEnd, int flags) {
        int resolvedFlags = 0;
        // An edge with flag 0x2000 is marked 8192 and not counted in segmentCount; otherwise flag
        // 0x1000 becomes bit 4.
        if ((flags & 0x2000) != 0) {
            resolvedFlags = 8192;
        } else {
            segmentCount++;
            if ((flags & 0x1000) != 0) {
                resolvedFlags = 4;
            }
        }
        // The side bit depends on vertical direction: with group 0x200, an upward edge gets 1 and
        // others 2; group 0x300 swaps them.
        if ((flags & 0xF00) == 512) {
            resolvedFlags |= yEnd < yStart ? 1 : 2;
        } else if ((flags & 0xF00) == 768) {
            resolvedFlags |= yEnd < yStart ? 2 : 1;
        }
        int poolCap = edgeList.length;
        // The edge pool grows by 16 slots when full.
        if (edgeCount >= poolCap) {
            ensureCapacity(edgeCount + 16, false);
        }
        Edge reusedEdge = edgeList[edgeCount++];
        currentEdge = reusedEdge;
        reusedEdge.set(xStart, yStart, xEnd, yEnd);
        // Only the resolved bits and the 0xF00 group of the caller's flags are kept; for example,
        // 0x1000 survives only as bit 4.
        reusedEdge.flags = resolvedFlags | flags & 0xF00;
    }

    /**
     * grow an edge (or span) array to at least <em>minSize</em>.
     * copies existing content into the new array, and populates new
     * slots with fresh Edge objects. never shrinks -- the array only grows.
     */
    private final void ensureCapacity(int minSize, boolean isSpanArray) {
        Edge[] src = isSpanArray ? spanList : edgeList;
        Edge[] dst = src;
        // A pool is replaced only when it has minSize slots or fewer; the new one has minSize + 1.
        // A 41-slot pool asked for 56 becomes 57 slots, with the first 41 entries copied over.
        if (dst == null || dst.length <= minSize) {
            dst = new Edge[minSize + 1];
            int copyLen = 0;
            if (src != null) {
                copyLen = src.length;
                System.arraycopy(src, 0, dst, 0, copyLen);
            }
            for (int i = copyLen; i <= minSize; i++) {
                dst[i] = new Edge(this);
            }
        }
        if (isSpanArray) {
            spanList = dst;
        } else {
            edgeList = dst;
        }
    }

    /**
     * blend every collected horizontal span into its row.
     */
    private final void blendSpans() {
        for (int i = 0; i < spanCount; i++) {
            Edge span = spanList[i];
            // Bit 1 draws the span one row up (side 16), bit 2 keeps it on its row (side 32), and
            // bit 4 marks it as a stroke span (0x100).
            int spanFlags = span.flags;
            int row = span.bottom;
            int side;
            if ((spanFlags & 1) != 0) {
                side = 16;
            } else if ((spanFlags & 2) != 0) {
                side = 32;
            } else {
                side = 0;
            }
            if ((spanFlags & 4) != 0) {
                side |= 0x100;
            }
            Surface t = target;
            int from = span.left;
            int to = span.right;
            // Rows 0, 1 and height - 1 are skipped and columns clamped to 1..width-1, so the
            // one-row upward step stays inside the surface. Spans only one pixel wide are then
            // skipped.
            if (row - 1 > 0 && row + 1 < t.height) {
                if (from <= 0) {
                    from = 1;
                }
                if (to >= t.width) {
                    to = t.width - 1;
                }
                if (to > from) {
                    int color = t.hasAltColor ? t.altColor : t.solidColor;
                    int idx = row * t.stride + from;
                    int openMask;
                    int tag;
                    // A pixel is left alone if any of these mask bits is set; non-stroke spans tag
                    // the pixels they write with 0x1000000.
                    if ((side & 0x100) == 0) {
                        openMask = t.maskA | t.maskB;
                        tag = 0x1000000;
                    } else {
                        openMask = t.maskStroke;
                        tag = 0;
                    }
                    int dir = side & 0xF0;
                    // A span with no side moves up a row when the pixel right of its start carries
                    // bit 0x2000000, which every edge-pixel tag written in this class includes.
                    if (dir == 0) {
                        if ((t.pixels[idx + 1] & 0x2000000) != 0) {
                            idx -= t.stride;
                        }
                    } else if (dir == 16) {
                        idx -= t.stride;
                    }
                    for (int x = from; x <= to; x++) {
                        int pixel = t.pixels[idx];
                        if ((pixel & openMask) == 0) {
                            int blend;
                            // One fixed alpha-table entry sets the weight, and the inverted case
                            // reads the mirrored entry (78 = 255 - 177).
                            if (t.inverted) {
                                blend = 255 - t.alphaTable[78];
                            } else {
                                blend = t.alphaTable[177];
                            }
                            int inv = 255 - blend;
                            // Each channel becomes (blend*color + (255-blend)*pixel) >> 8; with
                            // blend 128, a color channel of 200 over 0 gives 100.
                            t.pixels[idx] = tag | blend * (color >> 16 & 0xFF) + inv * (pixel >> 16 & 0xFF) >> 8 << 16
                                    | blend * (color >> 8 & 0xFF) + inv * (pixel >> 8 & 0xFF) >> 8 << 8
                                    | blend * (color & 0xFF) + inv * (pixel & 0xFF) >> 8;
                        }
                        idx++;
                    }
                }
            }
        }
    }

    /**
     * sort edges per scanline and fill between them. this is the
     * core scanline sweep -- for each scanline from just below the
     * lowest-starting edge down to minY, it:
     *   1. advances/retires edges that start or end on this scanline
     *   2. steps every active edge to the scanline
     *   3. bubble-sorts edges left-to-right
     *   4. walks through edge pairs and calls fillBetweenEdges
     *
     * mode 0 fills between consecutive pairs; mode 1 pairs edges by
     * their side flags.
     */
    private final void sweepEdges() {
        // One spare slot past the live edges is needed for the sentinel.
        if (edgeCount == edgeList.length) {
            ensureCapacity(edgeCount + 1, false);
        }
        int sentinelIdx = edgeCount;

        // selection sort by bottom, then top, highest first
        for (int i2 = 0; i2 < sentinelIdx - 1; i2++) {
            int best = i2;
            for (int j = i2 + 1; j < sentinelIdx; j++) {
                if (edgeList[j].bottom > edgeList[best].bottom) {
                    best = j;
                } else if (edgeList[j].bottom == edgeList[best].bottom && edgeList[j].top > edgeList[best].top) {
                    best = j;
                }
            }
            if (i2 != best) {
                Edge tmpHold = edgeList[i2];
                edgeList[i2] = edgeList[best];
                edgeList[best] = tmpHold;
            }
        }

        // append sentinel edge
        Edge sentinel = edgeList[sentinelIdx];
        sentinel.next = null;
        sentinel.flags = 0;
        sentinel.xPrev = -1;
        sentinel.xCur = -1;
        // Sentinel rows below any scanline the sweep visits, so neither advance loop can walk past
        // it.
        sentinel.top = -32767;
        sentinel.bottom = -32767;

        // build linked list
        for (int idx = 0; idx < sentinelIdx; idx++) {
            edgeList[idx].next = edgeList[idx + 1];
        }

        // sweep scanlines
        Edge tail = edgeList[0];
        Edge head = tail;
        // Scanlines at or above viewTop are never swept.
        if (minY <= viewTop) {
            minY = viewTop + 1;
        }
        scanY = head.bottom - 1;

        while (scanY >= minY) {
            // advance/retire edges
            while (tail.bottom > scanY) {
                tail = tail.next;
            }
            while (head.top > scanY) {
                head = head.next;
            }

            if (head != tail) {
                // unlink edges that already ended
                Edge lastActive = null;
                // Relinks the active range to skip finished edges in the middle, and reconnects
                // the last kept edge to tail.
                for (Edge pathStart = head; pathStart != tail; pathStart = pathStart.next) {
                    if (pathStart.top <= scanY) {
                        if (lastActive != null) {
                            lastActive.next = pathStart;
                        }
                        lastActive = pathStart;
                    }
                }
                if (lastActive != null) {
                    lastActive.next = tail;
                }
                for (Edge scan = head; scan != tail; scan = scan.next) {
                    scan.xPrev = scan.xCur;
                    scan.errPrev = scan.error;
                    // A kind 2 edge moves at most one pixel per row: with error non-negative it
                    // adds errorStep and steps in dir, otherwise it adds errorLimit and stays.
                    // crossX is the right-hand of its old and new x.
                    if (scan.kind == 2) {
                        if (scan.error >= 0) {
                            scan.error += scan.errorStep;
                            scan.xCur += scan.dir;
                        } else {
                            scan.error += scan.errorLimit;
                        }
                        scan.crossX = scan.dir < 0 ? scan.xPrev : scan.xCur;
                    } else {
                        // Other edges may move several pixels per row, one extra for each
                        // errorLimit added until error is non-negative. On their last row x snaps
                        // just past their end. crossX is the midpoint minus dir, so prevX 10 to 14
                        // with dir 1 gives (10+14-1)>>1 = 11.
                        int trialErr = scan.error;
                        int trialLimit = scan.errorLimit;
                        int trialX = scan.xCur;
                        short prevX = (short) trialX;
                        if (scan.dir > 0) {
                            while (trialErr < 0) {
                                trialErr += trialLimit;
                                trialX++;
                            }
                            trialX++;
                            if (scan.top == scanY) {
                                trialX = scan.right + 1;
                            }
                        } else {
                            while (trialErr < 0) {
                                trialErr += trialLimit;
                                trialX--;
                            }
                            trialX--;
                            if (scan.top == scanY) {
                                trialX = scan.left - 1;
                            }
                        }
                        scan.error = (short) (trialErr + scan.errorStep);
                        scan.xCur = (short) trialX;
                        scan.crossX = (short) (prevX + trialX - scan.dir >> 1);
                    }
                }
                if (head.next != tail) {
                    // With exactly two active edges they are ordered directly by crossX, then by
                    // order, and head is relinked if they swap.
                    if (head.next.next == tail) {
                        // exactly two edges: order them by crossX
                        boolean needsSwap = false;
                        Edge leftEdge = head;
                        Edge rightEdge = head.next;
                        if (rightEdge.crossX < leftEdge.crossX) {
                            needsSwap = true;
                        } else if (rightEdge.crossX == leftEdge.crossX && rightEdge.order < leftEdge.order) {
                            needsSwap = true;
                        }
                        if (needsSwap) {
                            leftEdge = rightEdge;
                            rightEdge = head;
                            head.next = head.next.next;
                            head = leftEdge;
                            leftEdge.next = rightEdge;
                            tail = rightEdge.next;
                        }
                        if (scanY < viewBottom) {
                            fillBetweenEdges(leftEdge, rightEdge);
                        }
                    } else {
                        // several edges: bubble sort by crossX
                        Edge startEdge = head;
                        boolean needSort = true;
                        while (needSort) {
                            needSort = false;
                            Edge swapTail = startEdge;
                            Edge swapCur = startEdge;
                            Edge swapNext;
                            for (Edge swapSort = startEdge.next; swapSort != tail; swapSort = swapNext) {
                                swapNext = swapSort.next;
                                boolean doSwapFlag = false;
                                if (swapSort.crossX < swapCur.crossX) {
                                    doSwapFlag = true;
                                } else if (swapSort.crossX == swapCur.crossX && swapSort.order < swapCur.order) {
                                    doSwapFlag = true;
                                }
                                if (doSwapFlag) {
                                    if (startEdge == swapCur) {
                                        startEdge = swapSort;
                                    } else {
                                        swapTail.next = swapSort;
                                    }
                                    swapCur.next = swapSort.next;
                                    swapSort.next = swapCur;
                                    needSort = true;
                                    swapTail = swapSort;
                                } else {
                                    swapTail = swapCur;
                                    swapCur = swapSort;
                                }
                            }
                        }
                        head = startEdge;
                        if (mode == 0) {
                            // Mode 0 fills the 1st with the 2nd edge, the 3rd with the 4th and so
                            // on; an odd last edge is left unfilled.
                            for (Edge pair = startEdge; pair != tail && pair.next != tail; pair = pair.next.next) {
                                if (scanY < viewBottom) {
                                    fillBetweenEdges(pair, pair.next);
                                }
                            }
                        } else {
                            // pair each edge with the next one of the other side at equal depth
                            Edge fEnd;
                            // Mode 1 matches each edge with a later edge of a different side type,
                            // skipping nested same-type edges by counting balance. The edge just
                            // before tail is matched regardless. For sides A,A,B,B, the first A
                            // pairs with the last B, filling across the inner pair.
                            for (Edge fBegin = startEdge; fBegin != null; fBegin = fEnd) {
                                int fBalance = 0;
                                fEnd = fBegin.next;
                                Edge fSkip = fBegin;
                                int beginType = fBegin.flags & 3;
                                Edge fVal = null;
                                while (fVal == null && fEnd != null && fEnd != tail) {
                                    Edge candidate = fEnd;
                                    fEnd = fEnd.next == tail ? null : fEnd.next;
                                    int nextType = candidate.flags & 3;
                                    if (fEnd != null) {
                                        if (nextType == beginType) {
                                            fBalance++;
                                        } else if (fBalance > 0) {
                                            fBalance--;
                                        } else {
                                            fVal = candidate;
                                        }
                                    } else {
                                        fVal = candidate;
                                    }
                                    if (fVal != null && scanY < viewBottom) {
                                        fillBetweenEdges(fSkip, fVal);
                                    }
                                }
                                // A single edge left before tail does not start a new pair.
                                if (fEnd != null && fEnd.next == tail) {
                                    fEnd = null;
                                }
                            }
                        }
                    }
                }
            }
            scanY--;
        }
    }

    /**
     * fill a horizontal slice between two edges at the current scanline.
     * this is where the actual per-pixel work happens -- it blends the
     * edge pixels with their coverage and fills the interior with the
     * fill color, optionally dotted with the border color.
     */
    private final void fillBetweenEdges(Edge leftEdge, Edge rightEdge) {
        int x0 = 0;
        int x1 = 0;
        // e1Left is the left-hand of the right edge's old and new x, and e0Right is the right-hand
        // of the left edge's; they bound the runs intersectEdge may draw.
        int e1Left = rightEdge.dir < 0 ? rightEdge.xCur : rightEdge.xPrev;
        int e0Right = leftEdge.dir < 0 ? leftEdge.xPrev : leftEdge.xCur;
        int leftX;
        // A kind 2 edge gets one edge pixel. Its coverage (0 to 256) comes from the error terms
        // and is packed above bit 16, with 0x40 marking a left side, 0x80 a right side and 0x100 a
        // stroke. Other edges are drawn by intersectEdge and leave x0 or x1 at 0.
        if (leftEdge.kind == 2) {
            leftX = leftEdge.xCur;
            int denom = leftEdge.errorLimit - leftEdge.errorStep + leftEdge.adjust;
            if (leftEdge.dir > 0) {
                x0 = (256 * (leftEdge.error - leftEdge.errorStep)) / denom;
            } else if (leftEdge.dir < 0) {
                leftX = leftEdge.xPrev;
                x0 = (256 * (leftEdge.errorLimit - leftEdge.errPrev)) / denom;
            } else {
                x0 = 121;
            }
            if ((leftEdge.flags & 4) != 0) {
                x0 = x0 << 16 | 0x140;
            } else {
                x0 = x0 << 16 | 0x40;
            }
        } else {
            leftX = intersectEdge(leftEdge, e0Right + 1, true);
        }
        int rightX;
        if (rightEdge.kind == 2) {
            rightX = rightEdge.xCur;
            int denom = rightEdge.errorLimit - rightEdge.errorStep + rightEdge.adjust;
            if (rightEdge.dir > 0) {
                rightX = rightEdge.xPrev;
                x1 = (256 * (rightEdge.errorLimit - rightEdge.errPrev)) / denom;
            } else if (rightEdge.dir < 0) {
                x1 = (256 * (rightEdge.error - rightEdge.errorStep)) / denom;
            } else {
                x1 = 121;
            }
            if ((rightEdge.flags & 4) != 0) {
                x1 = x1 << 16 | 0x180;
            } else {
                x1 = x1 << 16 | 0x80;
            }
        } else {
            rightX = intersectEdge(rightEdge, e1Left - 1, false);
        }
        // An edge pixel on or outside the view bounds gets no single-pixel drawing.
        if (leftX <= viewLeft || leftX >= viewRight) {
            x0 = 0;
        }
        if (rightX <= viewLeft || rightX >= viewRight) {
            x1 = 0;
        }
        if ((x0 | x1) != 0) {
            if (leftX > rightX) {
                rightX = leftX;
            }
            Surface t = target;
            int lastCol = t.width - 1;
            int fill = t.solidColor;
            int edgeColor = t.hasAltColor ? t.altColor : t.solidColor;
            // Pass 1 handles the left edge pixel, pass 0 the right; atBorder stops the outside
            // neighbour write near the surface sides.
            for (int pass = 1; pass >= 0; pass--) {
                boolean atBorder = false;
                int cellVal;
                int px;
                if (pass == 0) {
                    cellVal = x1;
                    px = rightX;
                    if (rightX >= lastCol) {
                        atBorder = true;
                    }
                } else {
                    cellVal = x0;
                    px = leftX;
                    if (leftX <= 1) {
                        atBorder = true;
                    }
                }
                int side;
                // A zero side means this edge has no packed pixel, so the pass does nothing.
                if ((side = cellVal & 0xF0) != 0) {
                    int openMask;
                    int tag;
                    if ((cellVal & 0x100) == 0) {
                        openMask = t.maskA;
                        tag = 0x6000000;
                    } else {
                        openMask = t.maskStroke;
                        tag = 0x2000000;
                    }
                    int idx = scanY * t.stride + px;
                    int pixel;
                    int base;
                    // A free pixel blends the edge color with the fill; an occupied one is blended
                    // from its own value, unless the edge is a stroke edge, which skips it.
                    if (((pixel = t.pixels[idx]) & openMask) == 0) {
                        base = edgeColor;
                    } else {
                        if ((cellVal & 0x100) != 0) {
                            continue;
                        }
                        base = pixel;
                    }
                    int blend = cellVal >> 16 & 0xFF;
                    // The neighbour outside the shape: right of a right edge, left of a left edge.
                    int jumpPtr = idx + (side == 128 ? 1 : -1);
                    int gamma;
                    if (t.inverted) {
                        gamma = 255 - t.alphaTable[255 - blend];
                    } else {
                        // When not inverted, the weight is the average of the table entry and the
                        // raw coverage; the neighbour below uses the mirrored form, and inversion
                        // swaps the two.
                        gamma = t.alphaTable[blend] + blend >> 1;
                    }
                    int inv = 255 - gamma;
                    t.pixels[idx] = tag | (gamma * (base >> 16 & 0xFF) + inv * (fill >> 16 & 0xFF) >> 8 << 16
                            | gamma * (base >> 8 & 0xFF) + inv * (fill >> 8 & 0xFF) >> 8 << 8
                            | gamma * (base & 0xFF) + inv * (fill & 0xFF) >> 8);
                    if (!atBorder) {
                        int innerMask;
                        int innerTag;
                        if ((cellVal & 0x100) == 0) {
                            innerMask = t.maskB;
                            innerTag = 0x1000000;
                        } else {
                            innerMask = t.maskStroke;
                            innerTag = 0;
                        }
                        int neighbour;
                        if (((neighbour = t.pixels[jumpPtr]) & innerMask) == 0) {
                            int blend2;
                            if (t.inverted) {
                                blend2 = t.alphaTable[blend] + blend >> 1;
                            } else {
                                blend2 = 255 - t.alphaTable[255 - blend];
                            }
                            int inv2 = 255 - blend2;
                            t.pixels[jumpPtr] = innerTag | (blend2 * (neighbour >> 16 & 0xFF) + inv2 * (edgeColor >> 16 & 0xFF) >> 8 << 16
                                    | blend2 * (neighbour >> 8 & 0xFF) + inv2 * (edgeColor >> 8 & 0xFF) >> 8 << 8
                                    | blend2 * (neighbour & 0xFF) + inv2 * (edgeColor & 0xFF) >> 8);
                        }
                    }
                }
            }
        }
        // The interior runs strictly between the two edge pixels, clamped to the view and then to
        // columns 1..width-1; rows 0 and height and beyond are skipped.
        leftX++;
        rightX--;
        if (leftX <= viewLeft) {
            leftX = viewLeft + 1;
        }
        if (rightX >= viewRight) {
            rightX = viewRight - 1;
        }
        if (rightX >= leftX) {
            Surface t = target;
            int lineStartX = leftX;
            int lineEndX = rightX;
            if (lineStartX <= 0) {
                lineStartX = 1;
            }
            if (lineEndX >= t.width) {
                lineEndX = t.width - 1;
            }
            if (lineEndX < lineStartX || scanY <= 0 || scanY >= t.height) {
                return;
            }
            int pixelPtr = scanY * t.stride + lineStartX;
            int lineLen = lineEndX - lineStartX + 1;
            // With no blend the fill is copied: runs under 4 pixels one by one, longer ones in
            // colorRow-sized chunks, so 150 pixels take 64, 64 and 22.
            if (t.blend <= 0) {
                if (lineLen < 4) {
                    while (lineLen-- > 0) {
                        t.pixels[pixelPtr++] = t.solidColor;
                    }
                } else {
                    int segSize;
                    for (; lineLen > 0; lineLen -= segSize) {
                        segSize = lineLen > t.colorRow.length ? t.colorRow.length : lineLen;
                        System.arraycopy(t.colorRow, 0, t.pixels, pixelPtr, segSize);
                        pixelPtr += segSize;
                    }
                }
            } else {
                // Otherwise each channel mixes the pixel and the fill, weighted blend/256, and the
                // result is tagged 0x4000000.
                int blendEmpty = 255 - t.blend;
                int r = t.solidColor >> 16 & 0xFF;
                int g = t.solidColor >> 8 & 0xFF;
                int b = t.solidColor & 0xFF;
                int tag = 0x4000000;
                while (lineLen-- > 0) {
                    int screenPixel = t.pixels[pixelPtr];
                    int rr = blendEmpty * (screenPixel >> 16 & 0xFF) + t.blend * r >> 8;
                    int gg = blendEmpty * (screenPixel >> 8 & 0xFF) + t.blend * g >> 8;
                    int bb = blendEmpty * (screenPixel & 0xFF) + t.blend * b >> 8;
                    t.pixels[pixelPtr++] = tag | rr << 16 | gg << 8 | bb;
                }
            }
            // dotted overlay in the border color, staggered per row
            int dotLen;
            // Runs longer than 2 pixels get a dot every 4th pixel in borderColor, starting 2 +
            // scanY % 3 in. With lineStartX 10 on row 7, the dots fall at 13, 17, 21 and so on.
            // Both begin methods set borderColor to 0xFF000000, which turns the dots off.
            if ((dotLen = lineEndX - lineStartX + 1) > 2 && t.borderColor != 0xFF000000) {
                int borderPixel = scanY * t.stride + lineStartX + 2;
                int borderEnd = borderPixel + dotLen - 2;
                for (int i3 = borderPixel + scanY % 3; i3 < borderEnd; i3 += 4) {
                    t.pixels[i3] = t.borderColor;
                }
            }
        }
    }

    /**
     * draw the anti-aliased pixels an edge covers on the current scanline
     * and return the x where the interior fill starts (left side) or
     * ends (right side).
     */
    private final int intersectEdge(Edge edge, int xBegin, boolean isLeft) {
        // Edge pixels are clipped to within one pixel of the view sides. In mode 1 they are
        // further limited by xBegin, which fillBetweenEdges takes from the edge's own position.
        int minX = viewLeft + 1;
        int maxX = viewRight - 1;
        int xLeft = edge.xPrev;
        int xRight = edge.xCur;
        int errorPrev = edge.errPrev;
        int errorLimit = edge.errorLimit;
        int stepRaw = edge.errorStep;
        // lo is the coverage denominator, and invDenom is the per-pixel change in coverage (out of
        // 256) across the run.
        int lo = errorLimit - stepRaw + edge.adjust;
        int invDenom = 256 * errorLimit / lo;
        int side;
        int edgeX;
        int coverage;
        if (isLeft) {
            if (xBegin < maxX && mode == 1) {
                maxX = xBegin;
            }
            // Which end is the returned interior boundary, and whether coverage rises or falls
            // along the run, depend on the side and on the edge's direction; a negated invDenom
            // makes level fall.
            if (edge.dir > 0) {
                side = 16;
                edgeX = xRight - 1;
                coverage = 256 * (errorLimit - errorPrev) / lo;
                invDenom = -invDenom;
            } else {
                side = 32;
                edgeX = xLeft;
                coverage = 256 * (errorPrev - stepRaw) / lo;
            }
        } else {
            if (xBegin > minX && mode == 1) {
                minX = xBegin;
            }
            if (edge.dir > 0) {
                side = 32;
                edgeX = xLeft;
                coverage = 256 * (errorPrev - stepRaw) / lo;
            } else {
                side = 16;
                edgeX = xRight + 1;
                coverage = 256 * (errorLimit - errorPrev) / lo;
                invDenom = -invDenom;
            }
        }
        int count;
        // When the run is clipped at its start, coverage is advanced by the number of skipped
        // pixels times invDenom, so the remaining pixels keep their shading.
        if (xRight > xLeft) {
            if (xLeft < minX) {
                coverage += (minX - xLeft) * invDenom;
                xLeft = minX;
            }
            if (xRight > maxX) {
                xRight = maxX;
            }
            count = xRight > xLeft ? xRight - xLeft : 0;
        } else if (xLeft > xRight) {
            if (xRight < minX) {
                xRight = minX;
            }
            if (xLeft > maxX) {
                coverage += (xLeft - maxX) * invDenom;
                xLeft = maxX;
            }
            count = xLeft > xRight ? xLeft - xRight : 0;
        } else {
            count = 0;
        }
        if (count > 0) {
            if ((edge.flags & 4) != 0) {
                side |= 0x100;
            }
            Surface t = target;
            int innerVal = t.solidColor;
            int outerVal = t.hasAltColor ? t.altColor : t.solidColor;
            int lOpenVal;
            int rOpenVal;
            int edgeTag;
            int neighbourTag;
            // Non-stroke edges check the edge pixel against maskA and the neighbour against maskB;
            // stroke edges use maskStroke for both.
            if ((side & 0x100) == 0) {
                lOpenVal = t.maskA;
                rOpenVal = t.maskB;
                edgeTag = 0x6000000;
                neighbourTag = 0x1000000;
            } else {
                lOpenVal = rOpenVal = t.maskStroke;
                edgeTag = 0x2000000;
                neighbourTag = 0;
            }
            int remaining;
            int jmp;
            int idx;
            // idx and level start one step before the run because the loop advances them first.
            if (xRight > xLeft) {
                remaining = xRight - xLeft;
                jmp = 1;
                idx = scanY * t.stride + xLeft - 1;
            } else {
                remaining = xLeft - xRight;
                jmp = -1;
                idx = scanY * t.stride + xLeft + 1;
            }
            // the neighbour pixel is in the row above or below the edge pixel
            int neighbourIdx;
            // Side 16 puts the neighbour in the row above, others in the row below.
            if ((side & 0xF0) == 16) {
                neighbourIdx = idx - t.stride;
            } else {
                neighbourIdx = idx + t.stride;
            }
            boolean lFirst = t.inverted;
            int level = coverage - invDenom;
            // Both indexes and level advance before any skip, so a stroke pixel passed over by
            // continue does not shift the later pixels.
            while (remaining-- > 0) {
                level += invDenom;
                idx += jmp;
                neighbourIdx += jmp;
                int cell;
                int base;
                if (((cell = t.pixels[idx]) & lOpenVal) == 0) {
                    base = outerVal;
                } else {
                    if ((side & 0x100) != 0) {
                        continue;
                    }
                    base = cell;
                }
                // Clamping to 8..247 keeps both shade and 255 - shade inside the table, and never
                // gives a fully clear or fully solid edge pixel. The next steps go on from level.
                int shade = level;
                if (shade > 247) {
                    shade = 247;
                } else if (shade < 8) {
                    shade = 8;
                }
                int blend = lFirst ? 255 - t.alphaTable[255 - shade] : t.alphaTable[shade];
                int inv = 255 - blend;
                t.pixels[idx] = edgeTag | blend * (base >> 16 & 0xFF) + inv * (innerVal >> 16 & 0xFF) >> 8 << 16
                        | blend * (base >> 8 & 0xFF) + inv * (innerVal >> 8 & 0xFF) >> 8 << 8
                        | blend * (base & 0xFF) + inv * (innerVal & 0xFF) >> 8;
                int neighbour;
                if (((neighbour = t.pixels[neighbourIdx]) & rOpenVal) == 0) {
                    // The neighbour takes the mirrored weight and the outer color, so the edge and
                    // its neighbour share the coverage between them.
                    int blend2 = lFirst ? t.alphaTable[shade] : 255 - t.alphaTable[255 - shade];
                    int inv2 = 255 - blend2;
                    t.pixels[neighbourIdx] = neighbourTag | blend2 * (neighbour >> 16 & 0xFF) + inv2 * (outerVal >> 16 & 0xFF) >> 8 << 16
                            | blend2 * (neighbour >> 8 & 0xFF) + inv2 * (outerVal >> 8 & 0xFF) >> 8 << 8
                            | blend2 * (neighbour & 0xFF) + inv2 * (outerVal & 0xFF) >> 8;
                }
            }
        }
        // edgeX is fixed before clipping and is returned even when no pixel was drawn.
        return edgeX;
    }
}
