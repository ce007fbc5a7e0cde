/*
 * Abstract map screen that shows a map image from the parent MapHost, draws marker sets over it,
 * and lets the keypad move a cursor, pick markers and change zoom. setBounds must run before
 * painting or key handling, because it builds the zoom scale, the seven fixed markers and the
 * projection. refreshMap and updateMarkers use that projection to turn place coordinates into
 * screen positions. Key handlers move the cursor through moveCursor; when it reaches the map
 * border, snapBackToAnchor asks the host to shift the map, and refreshMap reloads the image and
 * reprojects every marker set. Mode 1 is cursor browsing, mode 3 is the zoom scale whose choice
 * finishMove passes to requestCenter, and mode 2 draws the image shifted by the drag offset. While
 * locating is on, updateMarkers keeps the position marker in view, and fetchPending allows only
 * one recenter or fix request until the next refresh or data event.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses can hook into onRefresh and onUpdate, which are empty here and are called whenever
 * the map must be fetched again or the view rebuilt.
 */
public abstract class MapScreen extends BaseScreen implements KeyHandler, DataListener {
    /**
     * Filled by project(latitude, longitude, 0), which leaves its result in screenX and screenY;
     * every reprojection reads those two fields straight after the call.
     */
    protected Projection projection;

    /**
     * Seven fixed markers whose kind equals their index. Slot 0 holds the host's selected place,
     * slots 1 to 6 use the origin, destination, ur_here, pin, maneuver and pointer images, and
     * slot 3 is the one updateMarkers positions.
     */
    protected Marker[] markers;
    /**
     * Rebuilt from mapHost.places on data event 2 as kind 99 markers. It is searched first by
     * findMarkerAt and drawn under the fixed markers.
     */
    protected Marker[] routeMarkers;
    /**
     * Rebuilt by loadExtraMarkers from the host's route items as kind 99 markers. It is null when
     * the host has none.
     */
    private Marker[] extraMarkers;
    /**
     * Marker within 7 pixels of the cursor, or the pin placed by ensureSelection. paint skips it
     * in the normal loops and draws it last with a black frame.
     */
    private Marker selectedMarker;
    
    /**
     * The parent passed to the constructor; setBounds gives it the map size, and it supplies the
     * image, projection, zoom and all map moves.
     */
    protected MapHost mapHost;
    /**
     * Null until the first successful loadMap and again after clearData. In that state paint draws
     * only the background and separator.
     */
    private Image mapImage;
    
    /**
     * Zoom scale state, created in setBounds and used only in mode 3.
     */
    private Stepper stepper;
    
    /**
     * hintText is cleared by status 0; statusText receives host status text in showStatus, and
     * messageText receives marker labels.
     */
    protected TextLabel hintText;
    protected TextLabel statusText;
    protected TextLabel messageText;
    
    /**
     * Set when refreshMap finishes. updateMarkers measures the time since then to decide how many
     * zoom steps a recenter adds.
     */
    private long lastUpdateTime;
    /**
     * True while the screen follows the device position; only setLocating changes it.
     */
    private boolean locating;

    /**
     * Set once updateMarkers has asked for a recenter or fix. It stays set until refreshMap or
     * onDataChanged clears it, which blocks further requests.
     */
    private boolean fetchPending;
    /**
     * When true, the next updateMarkers call in locating mode only clears it and skips the edge
     * test, giving a fresh map one update before it can be moved.
     */
    private boolean firstFetch;
    /**
     * 1 is cursor browsing and 3 is the zoom scale; when it is 2, paint draws the image offset by
     * cursor minus anchor and nothing else but the overlay.
     */
    protected int mode;

    /**
     * Map-relative points: the anchor is where the cursor rests, normally the map center, and the
     * cursor is moved by keys; their difference is the pending map shift.
     */
    private int anchorX;
    private int anchorY;
    private int cursorX;
    private int cursorY;
    /**
     * When false, mode 1 draws no cursor arrows or pan images. It is cleared while a host move
     * shows its dialog.
     */
    protected boolean followCursor;
    /**
     * When false, paint draws no markers. moveCursor clears it in mode 2 and snapBackToAnchor
     * clears it when a move is accepted.
     */
    private boolean repaintNeeded;

    /**
     * Loaded only when Settings.panEnabled, which is also the only case in which paint draws them.
     */
    private Image panTopImage;
    private Image panLeftImage;
    private Image panRightImage;
    private Image panBottomImage;
    /**
     * Rescheduled for 5000 ms with this screen as target whenever showStatus shows a kind 99
     * marker's label.
     */
    private Timeout timer;
    /**
     * Panel inset 7 pixels on every side of the map area, added to the layout in setBounds.
     */
    private Panel frame;  
    /**
     * The map area in screen coordinates. setBounds forces originX to 0, and marker and cursor
     * positions are relative to this origin.
     */
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Title of the dialog shown when the host answers a move or fix request with status 1.
     */
    protected String routeTitle;
    /**
     * While true, keys 7 and 9 no longer run the zoom commands, but still stop locating.
     */
    protected boolean inputLocked;
    /**
     * Passed to the Stepper in setBounds. When false, handleKeyPress passes every key to the base
     * screen.
     */
    private boolean active = true;
    protected MapScreen(int id, Parent parent, String title) {
        super(id, null);
        // The parent must be a MapHost; the cast throws ClassCastException otherwise.
        mapHost = (MapHost) parent;

        hintText = new TextLabel(null, Graphics.HCENTER);
        statusText = new TextLabel(null, Graphics.HCENTER);
        messageText = new TextLabel(null, Graphics.HCENTER);
        routeTitle = Strings.text(134);
        mode = 1;
        followCursor = true;
        repaintNeeded = true;
        inputLocked = false;
        if (Settings.panEnabled) {
            panTopImage = Images.load("/i/general/pan_top.png", true);
            panLeftImage = Images.load("/i/general/pan_left.png", true);
            panRightImage = Images.load("/i/general/pan_right.png", true);
            panBottomImage = Images.load("/i/general/pan_bottom.png", true);
        }
        fetchPending = false;
        locating = false;
        firstFetch = true;
        lastUpdateTime = 0;
        // Timeout used for the 5 second message schedule in showStatus.
        timer = new Timeout(0);
    }

    protected final void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
    }

    /**
     * The x argument is not used: the map always starts at the left edge, at height y below the
     * top. It rebuilds the layout, the frame, the zoom scale, the fixed markers and the
     * projection, so anything created earlier is replaced.
     */
    protected final void setBounds(int x, int y, int w, int h) {
        originX = 0;
        originY = y;
        width = w;
        height = h;
        resetLayout();
        frame = new Panel(originX + 7, originY + 7, originX + width - 7, originY + height - 7, 0);
        frame.setStyle(2, true);
        add(frame);
        mapHost.setSize(width, height);
        stepper = new Stepper(mapHost, active);
        // Zoom scale layout: 13 steps between two 15 pixel buttons, centered vertically
        stepper.width = 22;
        // A width of 22 becomes 23, so the scale has an odd width and therefore a middle pixel
        // column.
        if (stepper.width % 2 == 0) {
            stepper.width++;
        }
        // The scale gets 10 pixels of margin above and below; the two 15 pixel buttons are taken
        // out before dividing the rest into 13 steps.
        stepper.height = height - 10 - 10;
        stepper.stepHeight = (stepper.height - 15 - 15) / 13;
        // Steps are capped at the scale width. Recomputing the height below drops the rounding
        // remainder; for example, a map 300 high gives 280, then (280 - 30) / 13 = 19 per step, so
        // 19 * 13 + 30 = 277 high and top (300 - 277) / 2 = 11.
        if (stepper.stepHeight > stepper.width) {
            stepper.stepHeight = stepper.width;
        }
        stepper.height = stepper.stepHeight * 13 + 15 + 15;
        stepper.top = (height - stepper.height) / 2;
        stepper.originY = originY;
        // Label width is the widest of the three label texts plus 2 pixels, and label height is
        // the font height plus 2.
        String text = Strings.text(342);
        stepper.labelWidth = Ui.font.charsWidth(text.toCharArray(), 0, text.length());
        text = Strings.text(343);
        int textWidth;
        if ((textWidth = Ui.font.charsWidth(text.toCharArray(), 0, text.length())) > stepper.labelWidth) {
            stepper.labelWidth = textWidth;
        }
        text = Strings.text(344);
        if ((textWidth = Ui.font.charsWidth(text.toCharArray(), 0, text.length())) > stepper.labelWidth) {
            stepper.labelWidth = textWidth;
        }
        stepper.labelWidth += 2;
        stepper.labelHeight = Ui.font.height + 1 + 1;
        stepper.topLabel = Drawing.textImage(342);
        stepper.middleLabel = Drawing.textImage(343);
        stepper.bottomLabel = Drawing.textImage(344);
        // Every slot starts with state 0 from init; refreshMap and updateMarkers decide which
        // become visible.
        markers = new Marker[7];
        Marker marker = new Marker(this, 0);
        marker.init(0, null, null, true);
        markers[0] = marker;
        marker = new Marker(this, 1);
        marker.init(0, Images.load("/i/general/origin.png"), null, true);
        markers[1] = marker;
        marker = new Marker(this, 2);
        marker.init(0, Images.load("/i/general/destination.png"), null, true);
        markers[2] = marker;
        marker = new Marker(this, 3);
        marker.init(0, Images.load("/i/general/ur_here.png"), null, true);
        markers[3] = marker;
        marker = new Marker(this, 4);
        marker.init(0, Images.load("/i/general/pin.png"), null, true);
        markers[4] = marker;
        marker = new Marker(this, 5);
        marker.init(0, Images.load("/i/general/maneuver_marker.png"), null, true);
        markers[5] = marker;
        marker = new Marker(this, 6);
        marker.init(0, Images.load("/i/general/pointer_medium.png"), null, true);
        markers[6] = marker;
        // Created last, after the host has been given the map size.
        projection = mapHost.createProjection();
    }

    /**
     * Type 2 handles number keys in mode 1, while another type with # or * opens the zoom scale.
     * In the other modes, type 1 steps the scale with # or * and any other type commits the zoom.
     * Keys not marked as handled go to the base screen.
     */
    protected void handleKeyPress(int type, int keyCode) {
        if (!active) {
            super.handleKeyPress(type, keyCode);
            return;
        }
        boolean handled = true;
        if (mode == 1) {
            if (type == 2) {
                switch (keyCode) {
                // In mode 1 with type 2, # and * are consumed without action; they open the zoom
                // scale only on the other key type.
                case Canvas.KEY_POUND:
                case Canvas.KEY_STAR:
                    break;
                // Command 3 turns locating on.
                case Canvas.KEY_NUM0:
                    executeCommand(3);
                    break;
                // With panning on, 2, 8, 4 and 6 put the cursor at the middle of the top, bottom,
                // left or right edge and let snapBackToAnchor shift the map. For example, on a 240
                // by 300 map, key 2 sets the cursor to (120, 0), so the map moves by 150 pixels
                // vertically. With panning off, each case falls through to the next, ending in the
                // unhandled branch after case 6.
                case Canvas.KEY_NUM2:
                    if (Settings.panEnabled) {
                        cursorX = width >> 1;
                        cursorY = 0;
                        snapBackToAnchor(true);
                        break;
                    }
                case Canvas.KEY_NUM8:
                    if (Settings.panEnabled) {
                        cursorX = width >> 1;
                        cursorX = width >> 1;
                        cursorY = height;
                        snapBackToAnchor(true);
                        break;
                    }
                case Canvas.KEY_NUM4:
                    if (Settings.panEnabled) {
                        cursorX = 0;
                        cursorX = 0;
                        cursorY = height >> 1;
                        snapBackToAnchor(true);
                        break;
                    }
                case Canvas.KEY_NUM6:
                    if (Settings.panEnabled) {
                        cursorX = width;
                        cursorX = width;
                        cursorY = height >> 1;
                        snapBackToAnchor(true);
                        break;
                    }
                    setLocating(false);
                    handled = false;
                    break;
                // Keys 7 and 9 run commands 7 and 8, which zoom in the host only when
                // Features.extraEnabled; they count as handled even when input is locked.
                case Canvas.KEY_NUM7:
                    if (!inputLocked) {
                        executeCommand(7);
                    }
                    setLocating(false);
                    break;
                case Canvas.KEY_NUM9:
                    if (!inputLocked) {
                        executeCommand(8);
                    }
                    setLocating(false);
                    break;
                default:
                    setLocating(false);
                    handled = false;
                    break;
                }
            } else {
                switch (keyCode) {
                case Canvas.KEY_POUND:
                case Canvas.KEY_STAR:
                    enterMoveMode(keyCode);
                    break;
                default:
                    handled = false;
                    break;
                }
            }
        } else if (type == 1) {
            switch (keyCode) {
            case Canvas.KEY_POUND:
                zoomStep(true);
                break;
            case Canvas.KEY_STAR:
                zoomStep(false);
                break;
            default:
                keys.stop();
                break;
            }
        } else {
            switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                commitZoom();
                break;
            default:
                keys.stop();
                break;
            }
        }
        if (!handled) {
            super.handleKeyPress(type, keyCode);
        }
    }

    /**
     * The background and separator cover the whole screen, and the clip is set only once an image
     * exists, so markers and arrows never draw outside the map area.
     */
    protected final void paint(Graphics g) {
        g.setColor(Settings.backgroundColor);
        g.fillRect(0, 0, super.width, super.height);
        g.setColor(2833217);
        g.drawLine(0, originY - 1, super.width, originY - 1);
        if (mapImage == null) {
            return;
        }
        g.clipRect(originX, originY, width, height);
        // Drag preview: the image moves by the cursor's offset from the anchor. For example,
        // cursor 130 and anchor 120 draw it 10 pixels right; no markers or cursor are drawn.
        if (mode == 2) {
            int dragX = originX + (cursorX - anchorX);
            int dragY = originY + (cursorY - anchorY);
            g.drawImage(mapImage, dragX, dragY, 0);
            paintOverlay(g);
            return;
        }
        g.drawImage(mapImage, originX, originY, 0);
        // Drawing order decides overlap: extra markers, then route markers, then fixed markers, so
        // the fixed ones end up on top. The first two sets are drawn from the last index down, so
        // index 0 lies above the others of its set.
        if (repaintNeeded) {
            int markerCount = extraMarkers == null ? 0 : extraMarkers.length;
            for (int i = markerCount - 1; i >= 0; --i) {
                Marker marker = extraMarkers[i];
                if (marker != selectedMarker && marker.state != 0) {
                    marker.draw(g, originX, originY, width, height);
                }
            }
            markerCount = routeMarkers == null ? 0 : routeMarkers.length;
            for (int i = markerCount - 1; i >= 0; --i) {
                Marker marker = routeMarkers[i];
                if (marker != selectedMarker && marker.state != 0) {
                    marker.draw(g, originX, originY, width, height);
                }
            }
            for (int i = 0, n = markers.length; i < n; ++i) {
                Marker marker = markers[i];
                if (marker != selectedMarker && marker.state != 0) {
                    marker.draw(g, originX, originY, width, height);
                }
            }
            // The pin is hidden right after this pass, so it shows only in this pass; a pin that
            // is the selected marker has state 0 by the test below and gets no frame.
            markers[4].state = 0;
            if (selectedMarker != null && selectedMarker.state != 0) {
                // Bounds use half sizes rounded up. For example, a marker 15 wide gives halfWidth
                // 8, spanning screenX - 8 to screenX + 8, and the two black rectangles are drawn
                // one and two pixels outside that.
                int halfWidth = selectedMarker.width + 1 >> 1;
                int left = selectedMarker.screenX - halfWidth;
                int right = selectedMarker.screenX + halfWidth;
                int halfHeight = selectedMarker.height + 1 >> 1;
                int top = selectedMarker.screenY - halfHeight;
                int bottom = selectedMarker.screenY + halfHeight;
                if (left < width && top < height) {
                    selectedMarker.draw(g, originX, originY, width, height);
                    left--;
                    right++;
                    top--;
                    bottom++;
                    g.setColor(0);
                    g.drawRect(originX + left, originY + top, right - left, bottom - top);
                    g.drawRect(originX + left - 1, originY + top - 1,
                            right - left + 2, bottom - top + 2);
                }
            }
        }
        switch (mode) {
        case 1: 
            if (!followCursor) {
                break;
            }
            g.setColor(0);
            // Four black arrows of size 13 sit 11 pixels from the cursor on each side, with codes
            // 4, 3, 2 and 1, and are then edged in white so they stay visible on dark and light
            // map areas.
            int arrowX = originX + cursorX;
            int arrowY = originY + cursorY;
            Drawing.drawArrow(g, arrowX + 11, arrowY, 13, 4);
            Drawing.drawArrow(g, arrowX - 11, arrowY, 13, 3);
            Drawing.drawArrow(g, arrowX, arrowY + 11, 13, 2);
            Drawing.drawArrow(g, arrowX, arrowY - 11, 13, 1);
            g.setColor(16777215);
            Drawing.drawArrowEdge(g, arrowX + 11, arrowY, 13, 4);
            Drawing.drawArrowEdge(g, arrowX - 11, arrowY, 13, 3);
            Drawing.drawArrowEdge(g, arrowX, arrowY + 11, 13, 2);
            Drawing.drawArrowEdge(g, arrowX, arrowY - 11, 13, 1);
            if (Settings.panEnabled) {
                if (Settings.panEnabled) {
                    // Each pan image is drawn 2 pixels inside the middle of its map edge, matching
                    // where keys 2, 4, 6 and 8 put the cursor.
                    final int TOP = originY;
                    final int BOTTOM = TOP + height;
                    final int RIGHT = originX + width;
                    final int LEFT = originX;
                    final int MID_X = (LEFT + RIGHT) / 2;
                    final int MID_Y = (TOP + BOTTOM) / 2;
                    int space = 2;
                    g.drawImage(panTopImage, MID_X, TOP + space, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panLeftImage, LEFT + space, MID_Y, Graphics.LEFT | Graphics.VCENTER);
                    g.drawImage(panRightImage, RIGHT - space, MID_Y, Graphics.RIGHT | Graphics.VCENTER);
                    g.drawImage(panBottomImage, MID_X, BOTTOM - space, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            break;
        case 3: {
            // Zoom scale: buttons at both ends, steps, current level, highlighted level and labels
            if (stepper.active) {
                // All drawing below is relative to the scale's top-left corner, 5 pixels from the
                // left, and the translate at the end must undo exactly this offset.
                int current = stepper.host.zoom();
                int scaleY = stepper.originY + stepper.top;
                g.translate(5, scaleY);
                g.setColor(0);
                g.drawLine(0, 1, 0, stepper.height - 1);
                g.drawLine(stepper.width, 1, stepper.width, stepper.height - 1);
                g.setColor(0);
                g.fillRect(1, 0, stepper.width - 1, 16);
                g.setColor(16777215);
                // Button strokes scale with the width. For width 23: third is 7, the slanted lines
                // are at x 8 and 16, and inset is 3, because third / 2 is 3, which is above the
                // minimum of 2.
                int third = stepper.width / 3;
                int leftX = third + 1;
                int inset;
                if ((inset = third >> 1) <= 2) {
                    inset = 2;
                }
                g.drawLine(leftX, inset, leftX - 2, 15 - inset);
                int rightX = stepper.width - third;
                g.drawLine(rightX, inset, rightX - 2, 15 - inset);
                g.drawLine(inset, third, stepper.width - inset, third);
                g.drawLine(inset, 15 - third, stepper.width - inset, 15 - third);
                g.setColor(0);
                g.fillRect(1, stepper.height - 15, stepper.width - 1, 16);
                g.setColor(16777215);
                int crossX = third - 1;
                int crossInset;
                if ((crossInset = third >> 1) <= 2) {
                    crossInset = 2;
                }
                int crossTop = stepper.height - 15 + crossInset;
                g.drawLine(crossX, crossTop, stepper.width - crossX, stepper.height - crossInset);
                g.drawLine(stepper.width - crossX, crossTop, crossX, stepper.height - crossInset);
                int lineX = stepper.width / 3 - crossInset;
                int lineY = stepper.height - 7;
                g.drawLine(lineX, lineY, stepper.width - lineX, lineY);
                g.setColor(16777215);
                // The white body lies between the two buttons; separators follow every stepHeight
                // pixels from 15 + stepHeight, stopping before the bottom button.
                g.fillRect(1, 16, stepper.width - 1, stepper.height - 15 - 15 - 1);
                g.setColor(0);
                for (int stepY = 15 + stepper.stepHeight; stepY < stepper.height - 15 - 1; stepY += stepper.stepHeight) {
                    g.drawLine(1, stepY, stepper.width - 1, stepY);
                }
                g.setColor(0);
                // The host's current zoom index is filled black, 3 pixels inside its step. For
                // example, with stepHeight 19 and zoom 2, the block starts at y 56 and is 14
                // pixels high.
                g.fillRect(3, 15 + stepper.stepHeight * current + 1 + 2, stepper.width - 1 - 2 - 2,
                        stepper.stepHeight - 2 - 2 - 1);
                // A highlight of -1 means none was chosen yet, so it starts at the current zoom.
                if (stepper.highlight == -1) {
                    stepper.highlight = current;
                }
                g.setColor(0);
                // The chosen step gets a double frame and a two-layer pointer to the right of the
                // scale. The three labels are placed at steps 1, 5 and 11 relative to that choice.
                g.drawRect(-1, 15 + stepper.stepHeight * stepper.highlight - 1, stepper.width + 2, stepper.stepHeight + 2);
                g.drawRect(1, 15 + stepper.stepHeight * stepper.highlight + 1, stepper.width - 2, stepper.stepHeight - 2);
                int markY = 15 + stepper.stepHeight * stepper.highlight;
                g.setColor(0);
                Stepper.drawMarker(g, stepper.width + 2, markY, markY + stepper.stepHeight, true);
                g.setColor(16777215);
                Stepper.drawMarker(g, stepper.width + 2, markY + 3, markY + stepper.stepHeight - 3, true);
                stepper.drawLabel(g, 1, stepper.topLabel, stepper.highlight);
                stepper.drawLabel(g, 5, stepper.middleLabel, stepper.highlight);
                stepper.drawLabel(g, 11, stepper.bottomLabel, stepper.highlight);
                g.translate(-5, -scaleY);
            }
            break;
        }
        default:
            break;
        }
        // The overlay is painted last, above the map, markers and scale, except when there is no
        // image.
        paintOverlay(g);
    }

    /**
     * Puts cursor and anchor at the map center, for example (120, 150) on a 240 by 300 map, and
     * returns to mode 1 with markers and cursor shown.
     */
    protected final void reset(int mode, boolean repaint) {
        anchorX = cursorX = width >> 1;
        anchorY = cursorY = height >> 1;
        this.mode = 1;
        followCursor = true;
        repaintNeeded = true;
    }

    /**
     * Moves the cursor and returns -1 on or past the map border, 1 within 15 pixels of an edge it
     * moves toward, and 0 otherwise. It also keeps the selection in step, repaints either fully or
     * only around the move, and stops locating.
     */
    private int moveCursor(int x, int y, boolean updateLabel, boolean setLocating) {
        final int MIN_DISTANCE = 15;
        // -1: outside the map, 1: close to its edge, 0: inside
        int offscreen = 0;
        int left = cursorX;
        int top = cursorY;
        // Steps are scaled to 150% with truncation toward zero. For example, 3 becomes 4 and -3
        // becomes -4 (-450 / 100).
        int ax = x;
        ax = ax * 150 / 100;
        if (ax == 0) {
            ax = x;            
        }
        int ay = y;
        ay = ay * 150 / 100;
        if (ay == 0) {
            ay = y;            
        }
        cursorX += ax;
        cursorY += ay;
        // A cursor at exactly 0 or at the width or height already counts as outside, so the caller
        // snaps the map instead of leaving the cursor on the border.
        if (cursorX <= 0 || cursorX >= width || cursorY <= 0 || cursorY >= height) {
            offscreen = -1;
        } else {
            if (ax < 0 && cursorX < MIN_DISTANCE) {
                offscreen = 1;
            } else if (ax > 0 && cursorX > width - MIN_DISTANCE) {
                offscreen = 1;
            }
            if (ay < 0 && cursorY < MIN_DISTANCE) {
                offscreen = 1;
            } else if (ay > 0 && cursorY > height - MIN_DISTANCE) {
                offscreen = 1;
            }
        }
        int status = 0;
        if (mode == 1) {
            boolean reset = false;
            // The selection is dropped once the cursor is more than 7 pixels from it on either
            // axis, or off the map. A dropped pin is also hidden, and a drop forces a full
            // repaint.
            if (selectedMarker != null) {
                if (offscreen >= 0) {
                    int dx = selectedMarker.screenX - cursorX;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    int dy = selectedMarker.screenY - cursorY;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (dx > 7 || dy > 7) {
                        reset = true;
                    }
                } else {
                    reset = true;
                }
                if (reset) {
                    if (selectedMarker.kind == 4) {
                        selectedMarker.state = 0;
                    }
                    selectedMarker = null;
                    status = 1;
                }
            }
            // Looks for a new marker under the cursor with the same 7 pixel tolerance and updates
            // the message label, which is cleared when nothing is found.
            if (selectedMarker == null && offscreen >= 0) {
                selectedMarker = findMarkerAt(cursorX, cursorY, 7);
                showStatus(selectedMarker, 1);
                if (selectedMarker != null) {
                    status = 1;
                }
            }
        } else {
            status = 1;
            if (mode == 2) {
                repaintNeeded = false;
                followCursor = false;
            }
        }
        if (offscreen >= 0) {
            if (status != 0) {
                repaint();
            } else {
                // Without a selection change, only the box covering the old and new cursor
                // positions, padded by 20 pixels, is repainted. For example, moving from (120,
                // 150) to (124, 150) repaints x 100 to 144 and y 130 to 170, shifted by the map
                // origin.
                int minX;
                int maxX;
                int minY;
                int maxY;
                if (cursorX >= left) {
                    maxX = cursorX + 20;
                    minX = left - 20;
                } else {
                    maxX = left + 20;
                    minX = cursorX - 20;
                }
                if (cursorY >= top) {
                    maxY = cursorY + 20;
                    minY = top - 20;
                } else {
                    maxY = top + 20;
                    minY = cursorY - 20;
                }
                minX += originX;
                maxX += originX;
                minY += originY;
                maxY += originY;
                repaint(minX, minY, maxX - minX, maxY - minY);
            }
        }
        setLocating(false);
        return offscreen;
    }

    /**
     * The cursor returns to the anchor and the old image is kept as a backup, so a null image or
     * any Throwable leaves the previous map on screen. On success, every visible marker is
     * reprojected, the selection is found again, and the fetch flags and timestamp are reset for
     * updateMarkers.
     */
    protected final void refreshMap(boolean animateMove) {
        repaintNeeded = true;
        followCursor = true;
        cursorX = anchorX;
        cursorY = anchorY;
        Image backup = mapImage;
        loadExtraMarkers();
        mapHost.dirty = false;
        markers[4].state = 0;
        try {
            mapImage = mapHost.loadMap();
            // A busy screen means the refresh was awaited, so the busy state ends and a full
            // repaint is forced.
            if (isBusy()) {
                setBusy(false);
                animateMove = true;
            }
            if (mapImage != null) {
                for (int i = 0, n = routeMarkers == null ? 0 : routeMarkers.length; i < n; ++i) {
                    Marker marker = routeMarkers[i];
                    if (marker.state == 0) {
                        continue;
                    }
                    projection.project(marker.place.latitude, marker.place.longitude, 0);
                    marker.screenX = (short) projection.screenX;
                    marker.screenY = (short) projection.screenY;
                }
                for (int i = 0, n = extraMarkers == null ? 0 : extraMarkers.length; i < n; ++i) {
                    Marker marker = extraMarkers[i];
                    if (marker.state == 0) {
                        continue;
                    }
                    projection.project(marker.place.latitude, marker.place.longitude, 0);
                    marker.screenX = (short) projection.screenX;
                    marker.screenY = (short) projection.screenY;
                }
                // Slot 0 is hidden unless the host's selected place has kind 13 or 15, which use
                // the place icon, or a 10 by 10 box when there is no icon. Other kinds, including
                // 16, stay hidden.
                Marker marker = markers[0];
                marker.state = 0;
                marker.place = mapHost.selectedPlace();
                if (marker.place != null) {
                    Image image = null;
                    switch (marker.place.kind) {
                    case 13:
                    case 15:
                        if (marker.place.kind == 13) {
                            image = marker.place.icon(true);
                        } else if (marker.place.kind == 15) {
                            image = marker.place.icon(true);
                        }
                        marker.image = image;
                        if (image == null) {
                            marker.width = 10;
                            marker.height = 10;
                        } else {
                            marker.width = (short) image.getWidth();
                            marker.height = (short) image.getHeight();
                        }
                        marker.state = 1;
                        break;
                    case 16:
                        marker.state = 0;
                        break;
                    }
                }
                // The pointer marker is placed at the GPS position only when the location request
                // does not return status 1 and the GPS reading is valid.
                marker = markers[6];
                marker.state = 0;
                LocationFix fix = new LocationFix();
                Location loc = app.location;
                loc.requestLocation(fix, 60);
                if (fix.status != 1) {
                    if (Features.locationEnabled && app.location.gps.isValid()) {
                        marker.setPosition(app.location.gps.x, app.location.gps.y);
                        marker.state = 1;
                    }
                }
                // Any visible fixed marker without a place is hidden here instead of being
                // projected.
                for (int i = 0, n = markers.length; i < n; ++i) {
                    marker = markers[i];
                    if (marker.state == 0) {
                        continue;
                    }
                    if (marker.place == null) {
                        marker.state = 0;
                    } else {
                        projection.project(marker.place.latitude, marker.place.longitude, 0);
                        marker.screenX = (short) projection.screenX;
                        marker.screenY = (short) projection.screenY;
                    }
                }
                // The cursor is at the anchor here, so the selection becomes whichever marker lies
                // within 7 pixels of the map center.
                selectedMarker = findMarkerAt(cursorX, cursorY, 7);
                surface.flush();
                onUpdate();
                super.updateView();
            } else {
                mapImage = backup;
            }
            showStatus(selectedMarker, 1);
            fetchPending = false;
            firstFetch = true;
            lastUpdateTime = System.currentTimeMillis();
            if (animateMove) {
                repaint();
            }
        } catch (Throwable e) {
            setBusy(false);
            mapImage = backup;
            mapHost.showMessage(Strings.format(8, "<app_name>", Ui.appName), 0);
        }
    }

    protected void onRefresh(boolean manual) {
    }

    protected void onUpdate() {
    }

    /**
     * Only type 2 acts. In mode 3 it confirms the zoom choice; otherwise it selects as
     * ensureSelection does, picks the icon and label by marker kind, and hands the place to the
     * host.
     */
    protected final void handleAction(int type) {
        keys.stop();
        if (type == 2) {
            if (mode == 3) {
                finishMove();
                return;
            }
            if (selectedMarker == null) {
                selectedMarker = markers[4];
                selectedMarker.moveTo(cursorX, cursorY, false);
            }
            if (selectedMarker.place == null) {
                selectedMarker.fill(width, height);
            }
            String label = null;
            Image placeIcon = selectedMarker.image;
            // Kind 0 takes the place's own icon, kinds 1 and 2 get text 235 or 236, kind 6 shows
            // nothing, kind 99 keeps its image without a label, and any other kind gets text 240.
            switch (selectedMarker.kind) {
            case 0:
                placeIcon = selectedMarker.place.icon(true);
                break;
            case 1:
            case 2:
                int text = selectedMarker.kind == 1 ? 235 : 236;
                label = Strings.text(text);
                break;
            case 6:
                return;
            case 99:
                break;
            default:
                label = Strings.text(240);
                break;
            }
            setLocating(false);
            mapHost.showPlace(selectedMarker.place, placeIcon, label);
        }
    }

    /**
     * Type 1 moves the cursor up by Ui.moveStep, or steps the scale in mode 3. If the cursor
     * leaves the map, the map is shifted; otherwise the repeater sends code 65536, which moveByKey
     * treats as up. Other types only commit a zoom in mode 3.
     */
    protected final void handleUp(int type) {
        keys.stop();
        if (type == 1) {
            if (mode == 3) {
                zoomStep(true);
                return;
            }
            int offscreen = moveCursor(0, -Ui.moveStep, true, true);
            if (offscreen < 0) {
                snapBackToAnchor(true);
            } else {
                keys.setRepeat(200, 2);
                keys.queue(65536, 200, 0);
            }
        } else {
            if (mode == 3) {
                commitZoom();
            }
        }
    }

    /**
     * Like handleUp, but moving down and queuing code 196608, which moveByKey treats as down.
     */
    protected final void handleDown(int type) {
        keys.stop();
        if (type == 1) {
            if (mode == 3) {
                zoomStep(false);
                return;
            }
            int offscreen = moveCursor(0, Ui.moveStep, true, true);
            if (offscreen < 0) {
                snapBackToAnchor(true);
            } else {
                keys.setRepeat(200, 2);
                keys.queue(196608, 200, 0);
            }
        } else {
            if (mode == 3) {
                commitZoom();
            }
        }
    }

    /**
     * Left has no role on the zoom scale. Outside it, the cursor moves left and code 131072 is
     * queued for repeats.
     */
    protected final void handleLeft(int type) {
        keys.stop();
        if (type == 1) {
            if (mode == 3) {
                return;
            }
            int offscreen = moveCursor(-Ui.moveStep, 0, true, true);
            if (offscreen < 0) {
                snapBackToAnchor(true);
            } else {
                keys.setRepeat(200, 2);
                keys.queue(131072, 200, 0);
            }
        }
    }

    /**
     * Right has no role on the zoom scale. Outside it, the cursor moves right and code 262144 is
     * queued for repeats.
     */
    protected final void handleRight(int type) {
        keys.stop();
        if (type == 1) {
            if (mode == 3) {
                return;
            }
            int offscreen = moveCursor(Ui.moveStep, 0, true, true);
            if (offscreen < 0) {
                snapBackToAnchor(true);
            } else {
                keys.setRepeat(200, 2);
                keys.queue(262144, 200, 0);
            }
        }
    }

    /**
     * Repeat callback for the codes queued above. It returns -1 when the move cannot go on: the
     * scale is at its end, left or right is pressed in mode 3, or the cursor left the map and the
     * map was shifted.
     */
    public final int moveByKey(int key) {
        int status = 0;
        if (mode == 3) {
            switch (key) {
            case 65536:
            case 196608:
                if (stepper.move(key == 65536)) {
                    repaint();
                } else {
                    status = -1;
                }
                break;
            case 131072:
            case 262144:
                status = -1;
                break;
            }
            return status;
        }
        // Repeats move 3 pixels, which moveCursor scales to 4.
        int dx = 0;
        int dy = 0;
        switch (key) {
        case 65536:
            dy = -3;
            break;
        case 196608:
            dy = 3;
            break;
        case 131072:
            dx = -3;
            break;
        case 262144:
            dx = 3;
            break;
        }
        int offscreen = moveCursor(dx, dy, true, true);
        if (offscreen < 0) {
            status = -1;
            snapBackToAnchor(true);
        } else if (offscreen > 0) {
            keys.setRepeat(50, 1);
        }
        return status;
    }

    /**
     * Returns -1 in every case; in mode 3 it also applies or drops the zoom choice first.
     */
    public final int onBack() {
        if (mode == 3) {
            finishMove();
            return -1;
        }
        return -1;
    }

    /**
     * Commands 2 to 8 act without a view update, except that command 1 updates when the host's
     * tapAt returns true. Command 0 and unknown commands always update through onUpdate and
     * updateView.
     */
    public final void executeCommand(int command) {
        Place place;
        boolean refresh = false;
        switch (command) { 
        // Opens the scale without queuing a repeat, since key 0 is neither # nor *. It then queues
        // the commit code and falls through into default, which sets refresh.
        case 0:
            enterMoveMode(0);
            commitZoom();
            // fall through
        default:
            refresh = true;
            break;
        case 1:
            refresh = mapHost.tapAt(width >> 1, height >> 1);
            break;
        case 2:
            showInfo();
            break;
        case 3:
            setLocating(true);
            break;
        case 4:
            // Afterwards a selection always exists. A pin gets text 240, and any other kind gets
            // its place's own label.
            ensureSelection();
            if (selectedMarker.kind != 4) {
                mapHost.showPlace(selectedMarker.place, selectedMarker.place.label(true));
                break;
            }
            mapHost.showPlace(selectedMarker.place, Strings.text(240));
            break;
        case 5:
            ensureSelection();
            place = selectedMarker.place;
            mapHost.select(place);
            break;
        case 6:
            // Dropping route markers and refreshing removes them from the next map.
            routeMarkers = null;
            onRefresh(true);
            break;
        case 7:
            if (Features.extraEnabled) {
                mapHost.zoomIn();
            }
            break;
        case 8:
            if (Features.extraEnabled) {
                mapHost.zoomOut();
            }
            break;
        }
        if (refresh) {
            onUpdate();
            super.updateView();
        }
    }

    /**
     * Falls back to the pin, placed at the cursor, when nothing is selected, and lets the marker
     * fill in a place when it has none.
     */
    private final void ensureSelection() {
        if (selectedMarker == null) {
            selectedMarker = markers[4];
            selectedMarker.moveTo(cursorX, cursorY, false);
        }
        if (selectedMarker.place == null) {
            selectedMarker.fill(width, height);
        }
    }

    /**
     * An existing selection is first shown through PlaceInfo. After ensureSelection, a place is
     * described with text 240, and a missing place shows message 89.
     */
    protected final void showInfo() {
        Place place;
        if (selectedMarker != null) {
            PlaceInfo.show(selectedMarker.place);
        }
        ensureSelection();
        place = selectedMarker.place;
        if (place == null) {
            mapHost.showMessage(Strings.text(89), 0);
            return;
        }
        place.description = Strings.text(240);
        mapHost.describe(place);
    }

    /**
     * Reads and clears the host's pending event, so each event is handled once. Every event ends
     * by clearing fetchPending and rearming firstFetch, and only event 4 leaves locating
     * requested.
     */
    public void onDataChanged() {
        final int EVENT = mapHost.pendingEvent;
        mapHost.pendingEvent = 0;
        int newRouteCount = 0;
        switch (EVENT) {
        // Event 0 only recenters the cursor. Events 1 and 4 also hide every marker and refresh
        // with false.
        case 0:
            reset(1, true);
            break;
        case 1:
        case 4:
            routeMarkers = null;
            extraMarkers = null;
            for (int i = 0; i < markers.length; ++i) {
                markers[i].state = 0;
            }
            reset(1, true);
            onRefresh(false);
            break;
        // Route markers are rebuilt from the host's places, with the count capped to the array
        // length. For example, placeCount 12 with 10 places builds 10 markers, and a count of 0
        // leaves none.
        case 2:
            this.repaintNeeded = true;
            followCursor = true;
            Place[] places = mapHost.places;
            newRouteCount = mapHost.placeCount;
            if (newRouteCount > places.length) {
                newRouteCount = places.length;
            }
            routeMarkers = null;
            if (newRouteCount > 0) {
                routeMarkers = new Marker[newRouteCount];
                for (int i = 0; i < newRouteCount; ++i) {
                    Image image = places[i].icon(true);
                    routeMarkers[i] = new Marker(this, 99);
                    routeMarkers[i].init(i, image, places[i], false);
                }
            }
            onRefresh(true);
            break;
        case 3:
            // Event 3 recenters on the cursor at the host zoom plus zoomBase.
            requestCenter(-1, -1, true, mapHost.zoom() + mapHost.zoomBase);
            break;
        }
        fetchPending = false;
        firstFetch = true;
        setLocating(EVENT == 4);
    }

    /**
     * Clears every marker set and the image, so paint shows only the background until the next
     * successful refreshMap.
     */
    public final void clearData() {
        for (int i = 0; i < markers.length; ++i) {
            Marker marker = markers[i];
            marker.state = 0;
            marker.place = null;
        }
        mapImage = null;
        routeMarkers = null;
        extraMarkers = null;
        mapHost.clearAll(true);
    }

    /**
     * A -1 event code with a pending host message shows that message instead of refreshing.
     * Otherwise, pending host changes rebuild the extra markers before onRefresh(true).
     */
    public final void onShow() {
        reset(1, true);
        int info = mapHost.eventCode;
        boolean refresh = true;
        switch (info) {
        case -1:
            if (mapHost.pendingMessage() != null) {
                refresh = false;
                mapHost.showMessage(null, 0);
            }        
            break;
        default:
            break;
        }
        if (refresh) {
            if (mapHost.dirty) {
                loadExtraMarkers();
                mapHost.dirty = false;
            }
            onRefresh(true);
        }
    }

    /**
     * Status 0 fills statusText with the host's status, or text 194 when it has none, and clears
     * the hint. Any other status fills messageText, which receives a label only for kind 99
     * markers whose place kind is 13 or 15; anything else clears it.
     */
    protected final void showStatus(Marker marker, int status) {
        String message = null;
        TextLabel label;
        if (status == 0) {
            label = statusText;
            hintText.setText(null);
            message = mapHost.statusMessage();
            if (message == null) {
                message = Strings.text(194);
            }
        } else {
            label = messageText;
            if (marker != null && marker.kind > 7) {
                message = null;
                if (marker.place != null) {
                    if (marker.place.kind == 13 || marker.place.kind == 15) {
                        message = marker.place.label(true);
                    }
                }
                // Cancelling before scheduling keeps a single pending 5 second timeout.
                Scheduler.cancel(timer);
                Scheduler.schedule(timer, this, 5000);
            }
        }
        label.setText(message);
        if (message != null) {
            int space = super.width - 2;
            Drawing.drawLabel(label, Ui.font, 1, space);
        }
    }
    
    /**
     * Asks the map host to recenter on the given point at the given zoom and resets the cursor.
     */
    private int requestCenter(int x, int y, boolean clear, int zoom) {
        // A negative point falls back to the cursor, then to the map center. The offset moves that
        // point to the center; for example, on a 240 by 300 map, point (200, 100) gives dx -80 and
        // dy 50.
        if (x < 0 || y < 0 ) {
            x = cursorX;
            y = cursorY;
        }
        if (x < 0 || y < 0) {
            x = width >> 1;
            y = height >> 1;
        }
        int dx = (width >> 1) - x;
        int dy = (height >> 1) - y;
        int status = mapHost.moveBy(zoom, dx, dy);
        // The cursor returns to the center whatever the host answers. Status 1 hides the cursor
        // behind a dialog, and -1 clears the host message.
        anchorX = cursorX = width >> 1;
        anchorY = cursorY = height >> 1;
        if (status == 1) {
            followCursor = false;
            showDialog(this, routeTitle, null, 0);
        } else if (status == -1) {
            mapHost.showMessage(null, 0);
        }
        return status;
    }

    /**
     * Asks the map host to move the map by the cursor's offset from the anchor when it is large enough.
     */
    private int snapBackToAnchor(boolean clear) {
        int status = 0;
        // Offsets under 9 pixels on both axes request no move. A larger offset puts the cursor at
        // its mirror image around the anchor; for example, anchor 120 and cursor 0 give dx 120 and
        // a cursor of 240, and the host is asked to move by that offset.
        int adx = cursorX > anchorX ? cursorX - anchorX : anchorX - cursorX;
        int ady = cursorY > anchorY ? cursorY - anchorY : anchorY - cursorY;
        if (adx < 9 && ady < 9) {
            // too small a step, nothing is requested
        } else {
            int dx = anchorX - cursorX;
            int dy = anchorY - cursorY;
            cursorX = anchorX + dx;
            cursorY = anchorY + dy;
            status = mapHost.moveTo(7, dx, dy);
        }
        // Unless the host accepts with status 1, the cursor goes back to the anchor. Acceptance
        // hides markers and cursor and shows the dialog.
        if (status != 1) {
            cursorX = anchorX;
            cursorY = anchorY;
            if (status == -1) {
                mapHost.showMessage(null, 0);
            }
        } else {
            repaintNeeded = false;
            followCursor = false;
            showDialog(this, routeTitle, null, 0);
        }
        setLocating(false);
        return status;
    }

    /**
     * Opens the zoom scale at the host's zoom and remembers that index for finishMove. Holding #
     * starts stepping toward 0 and holding * toward 13, each only when the index can still move in
     * that direction, after 400 ms and then every 150 ms.
     */
    private void enterMoveMode(int key) {
        if (mode == 3) {
            return;
        }
        stepper.active = true;
        stepper.highlight = stepper.host.zoom();
        stepper.originalIndex = stepper.highlight;
        mode = 3;
        onUpdate();
        super.updateView();
        switch (key) {
        case Canvas.KEY_POUND:
            if (stepper.highlight > 0) {
                keys.setRepeat(150, 1);
                keys.queue(65536, 400, 150);
            }
            break;
        case Canvas.KEY_STAR:
            if (stepper.highlight < 13) {
                keys.setRepeat(150, 1);
                keys.queue(196608, 400, 150);
            }
            break;
        }
        repaint();
    }

    /**
     * Moves the highlight one step and, when it moved, queues the same direction again after 150
     * ms so a held key keeps stepping. It returns false at the scale's end.
     */
    private boolean zoomStep(boolean zoomIn) {
        if (stepper.move(zoomIn)) {
            repaint();
            int keyCode = zoomIn ? 65536 : 196608;
            keys.queue(keyCode, 150, 150);
            return true;
        }
        return false;
    }

    /**
     * The queued code fires after 2000 ms; nothing is queued outside mode 3.
     */
    private void commitZoom() {
        if (mode == 3) {
            keys.queue(327681, 2000, 2000);
        }
    }

    /**
     * Drops the highlight through stepper.reset and returns to cursor mode.
     */
    protected final void exitMoveMode() {
        if (mode == 3) {
            stepper.reset();
            mode = 1;
            onUpdate();
            super.updateView();
            repaint();
        }
    }

    /**
     * An unchanged choice only closes the scale. Otherwise, while locating, the map centers on the
     * position marker; else x and y stay -1, so requestCenter uses the cursor. The scale is closed
     * before the request so the screen is back in mode 1.
     */
    protected final void finishMove() {
        if (mode != 3) {
            return;
        }
        if (stepper.originalIndex == stepper.highlight) {
            exitMoveMode();
            return;
        }
        short x = -1;
        short y = -1;
        int zoom = stepper.highlight;
        if (locating) { 
            Marker marker = markers[3];
            x = marker.screenX;
            y = marker.screenY;
        }
        exitMoveMode();
        requestCenter(x, y, true, zoom);
    }

    /**
     * Skipped while busy. locate also leaves the position's screen point in the projection, which
     * is read further down. The locating branch runs unless the device is limited, compact and
     * offline all at once.
     */
    public final void updateMarkers() {
        if (isBusy()) {
            return;
        }
        int left;
        int top;
        int right;
        int bottom;
        Marker marker = markers[3];
        int distance = mapHost.locate(projection);
        if (locating) {
            if (!Platform.limited || !Settings.compact || !Features.offline) {
                // Locating stops when the position is lost (-1), or when it is at 0 and the last
                // fix is more than 30 seconds old.
                if (distance == 0 && System.currentTimeMillis() - app.location.lastFix.time > 30 * 1000L
                        || distance == -1) {
                    setLocating(false);
                } else if (!fetchPending) {
                    boolean offscreen = false;
                    if (firstFetch) {
                        firstFetch = false;
                    } else {
                        // Uses the marker position from the previous call and treats the outer 20%
                        // of the map as out of view. For example, on a map 240 wide, x below 48 or
                        // above 192 counts, as does distance -2.
                        int mx = width * 20 / 100;
                        int my = height * 20 / 100;
                        if (marker.screenX < mx || marker.screenX > width - mx) {
                            offscreen = true;
                        } else if (marker.screenY < my || marker.screenY > height - my) {
                            offscreen = true;
                        } else if (distance == -2) {
                            offscreen = true;
                        }
                        if (offscreen) {
                            long duration = 10 * 1000;
                            // At least 1 ms, so that the doubling below reaches the interval.
                            long sinceUpdate = Math.max(1, System.currentTimeMillis() - lastUpdateTime);
                            if (sinceUpdate < duration) {
                                // One zoom step per doubling needed to reach the interval
                                int newZoom = 0;
                                while (sinceUpdate < duration) {
                                    ++newZoom;
                                    sinceUpdate <<= 1;
                                }
                                int oldZoom = mapHost.zoom();
                                // Limits the target to 12. For example, zoom 11 plus 3 reaches 14,
                                // so only 1 step is added.
                                if (newZoom + oldZoom >= 13) {
                                    newZoom = 13 - oldZoom - 1;
                                }
                                surface.flush();
                                requestCenter(marker.screenX, marker.screenY, true, oldZoom + newZoom);
                            } else {
                                mapHost.requestFix();
                            }
                            fetchPending = true;
                        }
                    }
                }
            }
        }
        // A negative distance hides the position marker, repainting only if it was visible.
        if (distance < 0) {
            if (marker.state != 0) {
                repaint();
            }
            marker.state = 0;
        }
        else {
            // The old marker box spans half its width plus one pixel on each side, and its height
            // plus 2 above and below the screen point. It is merged with the new box, so a single
            // repaint covers both positions.
            left = marker.screenX - (marker.width >> 1) - 1;
            right = left + marker.width + 2;
            top = marker.screenY - marker.height - 2;
            bottom = top + (marker.height << 1) + 4;
            marker.screenX = (short) projection.screenX;
            marker.screenY = (short) projection.screenY;
            // The marker stays visible within a margin of half its width plus height outside the
            // screen. For example, a 20 by 30 marker may lie up to 25 pixels off screen. It gets
            // state 1 when the distance is positive and 2 at distance 0.
            int d2 = marker.width + marker.height >> 1;
            if (marker.screenX >= -d2 && marker.screenX <= super.width + d2 &&
                marker.screenY >= -d2 && marker.screenY <= super.height + d2) {
                marker.state = distance > 0 ? (byte) 1 : (byte) 2;
                int mx = marker.screenX - (marker.width >> 1) - 1;
                if (mx < left) {
                    left = mx;                    
                }
                mx = mx + (marker.width + 2);
                if (mx > right) {
                    right = mx;                    
                }
                int my = marker.screenY - marker.height - 2;
                if (my < top) {
                    top = my;                    
                }
                my = my + ((marker.height << 1) + 4);
                if (my > bottom) {
                    bottom = my;                    
                }
            } else {
                marker.state = 0;
            }
            // On a limited, compact, offline device the marker is always hidden here, and no
            // repaint is made.
            if (Platform.limited && Settings.compact && Features.offline) {
                marker.state = 0;
                return;
            }
            if (right > left && bottom > top) {
                repaint(originX + left, originY + top, right - left, bottom - top);
            }
        }
    }
    
    /**
     * Always replaces the array: null when the host has no route items, otherwise one kind 99
     * marker per item, holding its icon and index.
     */
    private void loadExtraMarkers() {
        extraMarkers = null;
        Route[] route;
        int routeItems = (route = mapHost.routeItems()) != null? route.length : 0;
        if (routeItems > 0) {
            extraMarkers = new Marker[routeItems];
            for (int i = 0; i < routeItems; ++i) {
                Image image = route[i].icon(true);
                extraMarkers[i] = new Marker(this, 99);
                extraMarkers[i].init(i, image, route[i], false);
            }
        }
    }
    
    /**
     * Closes the host, recenters the cursor, stops locating, and asks both the subclass and the
     * application to refresh.
     */
    public final void onRefreshRequest(boolean fallback) {
        mapHost.close();
        reset(1, true);
        setLocating(false);
        onRefresh(true);
        app.refresh();
    }

    /**
     * Searches route markers, then extra markers, then the fixed markers except kinds 3, 5 and 6.
     * It returns the first visible marker whose hitTest accepts the point with tolerance 7.
     */
    private Marker findMarkerAt(int x, int y, int maxDistance) {
        Marker marker = null;
        for (int i = 0, n = routeMarkers == null ? 0 : routeMarkers.length; i < n; ++i) {
            if (routeMarkers[i].state != 0) {
                if (routeMarkers[i].hitTest(x, y, 7)) {
                    marker = routeMarkers[i];
                    break;
                }
            }
        }
        if (marker == null) {
            for (int i = 0, n = extraMarkers == null ? 0 : extraMarkers.length; i < n; ++i) {
                if (extraMarkers[i].state != 0) {
                    if (extraMarkers[i].hitTest(x, y, 7)) {
                        marker = extraMarkers[i];
                        break;
                    }
                }
            }
        }
        if (marker == null) {
            for (int i = 0; i < markers.length; ++i) {
                Marker candidate = markers[i];
                if (candidate.state != 0 &&
                    candidate.kind != 3 &&
                    candidate.kind != 5 &&
                    candidate.kind != 6 &&
                    candidate.hitTest(x, y, 7)) {
                    return candidate;
                }
            }
        }
        return marker;
    }

    /**
     * Clears the marker message, repaints, and always returns false.
     */
    public final boolean onCancel(int headerOnly) {
        showStatus(null, 1);
        repaint();
        return false;
    }

    /**
     * Only a change of state does anything. Turning it on asks for a location with 60; locating
     * stays on only if that request returns status 1 and the device is not limited, compact and
     * offline at once. A fix is still requested, and result 1 shows the dialog.
     */
    protected final void setLocating(boolean on) {
        if (locating == on) {
            return;
        }
        locating = on;
        if (locating) {
            LocationFix status = new LocationFix();
            Location loc = app.location;
            loc.requestLocation(status, 60);
            if (status.status != 1) {
                locating = false;
            } else if (Platform.limited && Settings.compact && Features.offline) {
                locating = false;
            }
            int result = mapHost.requestFix();
            if (result == 1) {
                showDialog(this, routeTitle, null, -1);
            }
        }
    }    
}
