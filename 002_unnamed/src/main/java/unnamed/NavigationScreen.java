/*
 * Base screen for navigation guidance that works out layout, colours and guidance-derived text,
 * then paints them through its draw methods; subclasses supply updateLayout and handleStateChange.
 * layoutPanels must run before any drawing, because it builds the three TextLines holders, the
 * status-panel geometry and the waiting-dialog geometry, and it sets the first colour scheme.
 * createMenuItems must run before onShow, which reads menuItems without a null check; a slot's
 * index is also its action id in runMenuAction, which the digit keys in onKeyEvent call as well.
 * updateDrawState consumes bits of the guidance data's changeFlags, rewraps the text, refreshes
 * GPS state and recomputes arrowPoints, which drawArrow then fills and outlines.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for navigation guidance screens.
 */
public abstract class NavigationScreen extends BaseScreen implements KeyActionHandler {

    //---------------------------------------------------------------------

    public final boolean isGpsActive()
    {
	// Set only in updateDrawState: it becomes true once readFix succeeds while GPS support and the
	// setting are on and the status state is 1 or 4, and false otherwise.
	return this.gpsActive;
    }

    /**
     * Thirteen slots indexed by action id; onMenuItemPressed finds an item by identity and passes
     * its slot index to runMenuAction, so moving an item between slots changes its action.
     */
    protected MenuItem[] menuItems;

    /**
     * Taken from the navigation state; each bit of its changeFlags that updateDrawState handles is
     * cleared there.
     */
    protected GuidanceData dataSource;

    protected ScreenLayout layout;

    protected MapView mapView;

    protected BitmapFont labelFont;

    protected BitmapFont font;

    protected BitmapFont smallFont;

    private BitmapFont titleFont;

    private BitmapFont hintFont;

    /**
     * Used only as the y position of the single lineTextC line in drawLineText.
     */
    protected int scrollOffset;

    /**
     * Line limit when wrapping lineTextB; drawLines also uses it to centre the icon and the text
     * block vertically.
     */
    protected int lineIndex;

    private int headerHeight;

    /**
     * Left x where drawLines places the prefix icon, or the base for centring the text when there
     * is no icon.
     */
    protected int leftX = 0;

    protected int rightX;

    /**
     * Starting width for lineTextB; updateLineText copies it into textX before taking off the
     * prefix icon's room.
     */
    protected int baseY = 0;

    /**
     * Passed to UiUtils.wrapText as the width for lineTextC.
     */
    protected int bottomY;

    /**
     * Width left for lineTextB after the prefix icon's room is taken off; drawLines adds half of
     * it to the text's left edge to get the centre x.
     */
    protected int textX = 0;

    /**
     * Used as the centre x of the lineTextC line in drawLineText.
     */
    protected int contentWidth;

    protected int screenWidth;

    protected int screenHeight;

    /**
     * Set in layoutPanels to 8% of the screen width; it insets the frame in drawFrame and narrows
     * the wrap width on pages 1 to 3.
     */
    private int margin;

    /**
     * Only its size is used here, to size the repaint area after the sound item is toggled.
     */
    protected Image soundOffIcon
	= Images.load("/i/general/sound_off.png", true);

    /**
     * soundIconX and soundIconY form the bottom-right corner of that repaint rectangle.
     */
    protected int soundIconX;

    protected int soundIconY;

    /**
     * The last scheme applied; applyColorScheme returns at once when asked for the same one.
     */
    private boolean colorsDark;

    private int borderColor;

    private int backgroundColor;

    private int textColor;

    private int headerColor;

    private int accentColor;

    /**
     * Four (x, y) points in order tip, wing, tail, wing; updateDrawState writes them and drawArrow
     * shifts them temporarily while outlining.
     */
    private int[][] arrowPoints;

    private int arrowFill;

    private int arrowBorder;

    /**
     * Colours used instead of arrowFill and arrowBorder when drawArrow is called with true.
     */
    private int arrowFillActive;

    private int arrowBorderActive;

    /**
     * Holds the description on pages 1 and 2 and the status text on page 3; drawFrame and
     * drawArrow paint it.
     */
    private TextLines lineTextA;

    private TextLines lineTextB;

    private TextLines lineTextC;

    /**
     * Event icon copied from the guidance data when bit 0x1000 is set; while it is present,
     * lineTextB is wrapped narrower and drawn to the icon's right.
     */
    private Image prefixIcon;

    /**
     * Signal icon; updateDrawState sets it to null when the last reading is more than 1000 ms
     * older than the status timestamp.
     */
    protected Image gpsIcon;

    /**
     * Its size at layout time decides the panel's size; updateGpsState later swaps in an icon from
     * the manager.
     */
    private Image gpsStatusIcon
	= Images.load("/i/maneuver/D11.png", true);

    protected Image gpsOffIcon
	= Images.load("/i/general/gps_off.png", true);

    /**
     * Filled by readFix; its heading is returned by currentGpsHeading.
     */
    private GpsFix gpsFix;

    private boolean gpsActive = false;

    protected NavigationState gameState;

    protected int selectedIndex;

    protected NavigationController app;

    /**
     * onShow resets it to -1; updateDrawState computes the arrow for pages 1 and 2 and rewraps the
     * status text for page 3.
     */
    protected byte pageState;

    /**
     * Both title and subtitle arrays must be non-null before drawPanel runs, since their lengths
     * are read there.
     */
    protected char[] titleChars;

    protected char[] subtitleChars;

    /**
     * Width and height of the status panel in pixels, set in layoutPanels.
     */
    private short panelWidth;

    private short panelHeight;

    private int panelX;

    private int panelY;

    private int iconX;

    private int iconY;

    private int titleX;

    private int titleY;

    private int subtitleCenterX;

    private int subtitleX;

    private int subtitleY;

    private Image panelBackgroundOn;

    private Image panelBackgroundOff;

    protected int gpsX;

    /**
     * Recomputed on each updateDrawState from the background task; drawDialog paints the dialog
     * only while it is true.
     */
    private boolean dialogVisible = false;

    private char[] dialogLine1;

    private char[] dialogLine2;

    /**
     * Static, so one cached image is shared by every instance; it is cleared when the theme
     * toggles or the dialog hides, so the next drawDialog rebuilds it in the current colours.
     */
    private static Image dialogImage = null;

    private int dialogX;

    private int dialogY;

    private int dialogWidth;

    private int dialogHeight;

    /**
     * Private and never reassigned in this class, so it stays true; it picks text ids in
     * layoutPanels and createMenuItems and turns on the digit shortcuts in onKeyEvent.
     */
    private boolean dayMode = true;

    public NavigationScreen(int id, Controller app)
    {
	super(id, null);
	// The cast throws ClassCastException unless the controller is a NavigationController.
	this.app = (NavigationController) app;
	this.gameState = this.app.state;
	this.dataSource = this.gameState.guidance;
	// One row of two coordinates for each of the four arrow points.
	this.arrowPoints = new int[4][2];

	this.font = Fonts.standard;
	this.labelFont = this.font;

        this.smallFont = Fonts.standard;
        this.titleFont = Fonts.title;
	// Shift binds weaker than plus, so this is (height + 4) * 2; a 12 px font gives a 32 px
	// header.
	this.headerHeight = this.font.height + 4 << 1;

	this.gpsFix = new GpsFix();

	// Because this starts false, a first applyColorScheme(false) would return before setting any
	// colours; layoutPanels calls it with true.
	this.colorsDark = false;

        this.hintFont = Fonts.hint;

    }

    /**
     * Needs layout and the fonts set; computes the panel and dialog geometry once, from the screen
     * and the layout bounds.
     */
    protected final void layoutPanels()
    {
	int textWidth = this.layout.right - this.layout.left - 2;

	UiUtils.wrapMessage(573, this.font, 2, textWidth);

	this.lineTextA = new TextLines();

	this.lineTextB = new TextLines();

	this.lineTextC = new TextLines();
	this.prefixIcon = null;

	// Integer math: a 240 px wide screen gives 1920 / 100 = 19 px.
	this.margin = (super.width << 3) / 100;

        int left, top, right, textPart, iconPart, lineHeight;

        // After the extra decrement and increment, right is layout.right - 4 and left is
        // layout.left + 4.
        right = this.layout.right - 3;
        right--;

        top = this.layout.top + 3;

        left = this.layout.left + 3;
        left++;

        // Room for the status icon and for a text as wide as "88.8", each padded by 6 px; iconPart
        // and textPart below repeat these two parts.
        this.panelWidth = (short)(this.gpsStatusIcon.getWidth() + 6
                      + this.smallFont.stringWidth("88.8") + 6);
        lineHeight = this.smallFont.getLineHeight();
        // On the two platforms matched by name, the panel's line height and the subtitle's y each
        // get 14 extra pixels.
        String model = this.manager.device.getPlatform();
        if (model.indexOf("SonyEricssonX123") >= 0
            || model.indexOf("SonyEricssonC90") >= 0)
            lineHeight += 14;
        // Height is a small-font line plus a title line plus 6, but never less than the icon
        // height + 7; for example lines of 14 and 16 with a 30 px icon give 37 instead of 36.
        this.panelHeight = (short)(lineHeight + this.titleFont.height + 6);
        if (this.panelHeight < (short)(this.gpsStatusIcon.getHeight() + 6 + 1))
            this.panelHeight = (short)(this.gpsStatusIcon.getHeight() + 6 + 1);
        iconPart = this.gpsStatusIcon.getWidth() + 6;
        textPart = this.smallFont.stringWidth("88.8") + 6;
        // One background for each theme; drawPanel picks one by Settings.lightTheme.
        this.panelBackgroundOn = UiUtils.createTranslucentImage(this.panelWidth, this.panelHeight,
                                0xF6F7F8, 200);
        this.panelBackgroundOff = UiUtils.createTranslucentImage(this.panelWidth, this.panelHeight,
                                 0x0, 100);

        // The panel's right edge sits at right. The icon is centred in the left part of width
        // iconPart, the title and subtitle in the right part of width textPart.
        this.panelX = right - this.panelWidth;
        this.panelY = top;
        // The icon is drawn with its centre as the anchor, so these are the middle of the left
        // part and of the panel's height.
        this.iconX = this.panelX + iconPart / 2;
        this.iconY = this.panelY + this.panelHeight / 2;
        this.titleX = right - textPart / 2;
        this.titleY = top;
        this.subtitleX = this.titleX;
        // The subtitle sits one small-font line plus 3 px below the title.
        this.subtitleY = this.titleY + this.smallFont.getLineHeight() + 3;

        if (model.indexOf("SonyEricssonX123") >= 0
            || model.indexOf("SonyEricssonC90") >= 0)
            this.subtitleY += 14;

        this.subtitleCenterX = left + textPart / 2;

        // The GPS icon position and the waiting dialog exist only when GPS support is compiled in.
        if (Config.gpsSupport) {
            this.gpsX = this.layout.left + 3;
            this.gpsY = this.layout.top + 3;
            this.gpsIconSpacing = Graphics.TOP | Graphics.LEFT;
            this.dialogLine1 = UiUtils.prepareChars(Texts.getChars(331));
            char[] message;
            if (this.dayMode) {
                message = Texts.getChars(332);
            } else {
                message = Texts.getChars(333);
            }
            this.dialogLine2 = UiUtils.prepareChars(message);
            // Dialog width is the wider hint line plus 30, and its height is two hint lines plus
            // 18; lines of 100 and 120 px give a 150 px box, centred across the screen, with its
            // bottom 6 px above the layout's bottom.
            this.dialogWidth = Math.max(this.hintFont.charsWidth(this.dialogLine1),
                                        this.hintFont.charsWidth(this.dialogLine2));
            this.dialogWidth += 30;
            this.dialogHeight = 2 * hintFont.height;
            this.dialogHeight += 18;

            this.dialogX = (super.width - this.dialogWidth) / 2;
            this.dialogY = this.layout.bottom - 6 - this.dialogHeight;
        }
	// Sets the colours for the first time; see the note on colorsDark.
	applyColorScheme(true);

    }

    protected int gpsY;
    /**
     * The anchor passed to drawImage for the GPS icon, set to top-left in layoutPanels.
     */
    protected int gpsIconSpacing;

    /**
     * Fills the slots whose index is the action id, leaving null any slot this configuration does
     * not use.
     */
    protected final void createMenuItems()
    {
        this.menuItems = new MenuItem[13];

        this.menuItems[0] = new MenuItem(null, 0);

        if (this.dayMode) {
            this.menuItems[1] = new MenuItem((short) 494);
            // Slots 5 and 6 are made under the same condition, which lets onShow check slot 5
            // alone before touching both.
            if (Config.gpsSupport && Settings.gpsEnabled)
                this.menuItems[6] = new MenuItem((short) 412);
            this.menuItems[4] = new MenuItem((short) 424);
            this.menuItems[2] = new MenuItem((short) 421);
            this.menuItems[2] = new MenuItem((short) 421);
            if (Config.gpsSupport && Settings.gpsEnabled)
                this.menuItems[5] = new MenuItem((short) 414);
        } else {
            this.menuItems[1] = new MenuItem((short) 495);
            if (Config.gpsSupport && Settings.gpsEnabled)
                this.menuItems[6] = new MenuItem((short) 413);
            this.menuItems[4] = new MenuItem((short) 425);
            this.menuItems[2] = new MenuItem((short) 422);
            this.menuItems[2] = new MenuItem((short) 422);
            if (Config.gpsSupport && Settings.gpsEnabled)
                this.menuItems[5] = new MenuItem((short) 415);
        }

        this.menuItems[3] = new MenuItem((short) 496);
        this.menuItems[8] = new MenuItem((short) 522);
        this.menuItems[9] = new MenuItem((short) 523);

        this.menuItems[7] = new MenuItem(null);

        this.menuItems[12] = new MenuItem((short) 427);

        this.menuItems[10] = new MenuItem(null);

        this.menuItems[11] = new MenuItem((short) 355);

        // Register every created menu item
        for (int i = 0; i < this.menuItems.length; i++) {
            if (this.menuItems[i] != null) {
                addMenuItem(this.menuItems[i]);
            }
        }

        selectMenuItem(0);
    }

    /**
     * Dereferences menuItems directly, so createMenuItems must have run first.
     */
    public void onShow()
    {
	applyColorScheme(Settings.lightTheme);
	// Reset before updateLayout, so updateDrawState does nothing page-specific until a subclass
	// sets a page.
	this.pageState = -1;
	updateLayout();
        Settings.setCurrentScreen(this.getContext());

        if (this.menuItems[5] != null) {
            // The GPS route items are enabled only while the screen manager is ready and a route
            // is active.
            if (this.app.screens.isReady() && this.gameState.routeActive) {
                this.menuItems[5].enabled = true;
                this.menuItems[6].enabled = true;
            } else {
                this.menuItems[5].enabled = false;
                this.menuItems[6].enabled = false;
            }
        }
        if (this.menuItems[10] != null) {
            // The theme item's text follows the current theme setting; the same choice is repeated
            // after a toggle in onMenuItemPressed.
            int msgIndex = Settings.lightTheme ? 498 : 497;
            this.menuItems[10].setText(Texts
                        .get(msgIndex));
            this.menuItems[10].type = 2;
        }
        if (this.menuItems[0] != null) {
            int msgIndex;
            if (Settings.soundOn) {
                msgIndex = 506;
            } else {
                msgIndex = 504;
            }
            this.menuItems[0].setText(Texts
                    .get((short) msgIndex));
        }
        if (this.menuItems[7] != null)
        {
            int msgIndex;
            if (Settings.snapToRoads) {
                msgIndex = 525;
            } else {
                msgIndex = 524;
            }
            this.menuItems[7].setText(Texts
                    .get(msgIndex));
        }
    }

    /**
     * Finds the pressed item's slot by reference, runs that action, then refreshes the text of
     * toggle items so it matches the setting that was just changed; an item found in no slot does
     * nothing.
     */
    protected final void onMenuItemPressed(MenuItem it)
    {
	int i = 0;
	while (i < this.menuItems.length) {
	    if (it == this.menuItems[i]) {
		runMenuAction(i);
		if (i == 10) {
		    int msgInd = Settings.lightTheme ? 498 : 497;
		    it.setText(Texts.get(msgInd));
		}
		if (i == 0) {
                    int msgIdx;
		    if (Settings.soundOn)
			msgIdx = 506;
		    else
			msgIdx = 504;
		    this.menuItems[0].setText(Texts
                                                          .get(msgIdx));
		    refreshMenu();

                    // Repaints a box ending at soundIconX, soundIconY, two pixels larger than the
                    // icon each way; a 16 by 16 icon at (200, 20) gives the box (182, 2, 18, 18).
                    Image icon = this.soundOffIcon;
                    int width = icon.getWidth() + 2;
                    int height = icon.getHeight() + 2;
                    this.repaintArea(this.soundIconX - width, this.soundIconY - height,
                                width, height);
		}
                if (i == 7) {
                    int msgIdx;
                    if (Settings.snapToRoads)
                        msgIdx = 525;
                    else
                        msgIdx = 524;
                    it.setText(Texts
                            				.get(msgIdx));
                }
		return;
	    }
	    i++;
        }
    }

    /**
     * Shared by the menu and the digit keys; each case is one action id, and ids with no case do
     * nothing.
     */
    private void runMenuAction(int id)
    {
        ScreenManager game;
	switch (id) {
        case 0:
	    // Passes the opposite of the current Settings.soundOn to the manager.
	    this.manager.setSoundEnabled(!Settings.soundOn);
	    break;
        case 1:
	    this.app.screens.showPrevious();
	    break;
        case 2:
	    this.app.screens.show(403);
	    break;
        case 3:
	    game = this.app.screens;

            game.engine.setRunning(false);
	    break;
        case 4:
	    this.app.screens.show(404);
	    break;
        case 5:
            // Cases 5 and 6 re-check the GPS and route conditions because digit keys 7 and 9 reach
            // them even when those menu items do not exist.
            if (Config.gpsSupport && Settings.gpsEnabled && this.gameState.routeActive)
		this.app.screens.show(800);
	    break;
        case 6:
            if (Config.gpsSupport && Settings.gpsEnabled && this.gameState.routeActive)
		this.app.screens.showOverview();
	    break;
        case 7:
            // The new value is saved in preferences and Settings.changed is raised.
            Settings.snapToRoads = !Settings.snapToRoads;
            this.app.preferences.saveSnapToRoads(Settings.snapToRoads);
            Settings.changed = true;
            break;
        case 8:
	    this.app.screens.show(401);
	    break;
        case 9:
	    this.app.screens.show(400);
	    break;
        case 10:
	    game = this.app.screens;
	    // Flips the theme, saves it and invalidates the core; clearing the shared dialog image
	    // makes the next drawDialog rebuild it in the new colours.
	    Settings.lightTheme = !Settings.lightTheme;
            game.engine.preferences.saveLightTheme(Settings.lightTheme);
            ((Controller) game).core.invalidate();
	    dialogImage = null;
	    break;
        case 11:
            this.app.screens.show(101);
            break;
        case 12:
            this.app.screens.goBack();
            break;
	}
    }


    /**
     * Only key code 2 is handled, and it is forwarded with this screen's context when a screen
     * manager exists.
     */
    protected final void onKeyPressed(int key)
    {
        switch (key) {
        case 2:
            if (this.app.screens != null)
                this.app.screens.pressKey(getContext());
            break;
        }
    }

    protected final void onKeyReleased(int key)
    {
        switch (key) {
        case 2:
            if (this.app.screens != null)
                this.app.screens.releaseKey(getContext());
            break;
        }
    }
    /**
     * Handles only events of type 2, and only while dayMode is on; digits 1, 2, 5, 7 and 9 run
     * actions 1, 2, 4, 5 and 6, keys 4 and 8 are swallowed, 6 is swallowed only on screen 400, 0
     * starts the background task and # cancels it while the dialog shows.
     */
    protected final void onKeyEvent(int type, int key) {

        if (type != 2)
            return;

        if (this.dayMode) {
            switch (key) {
            case Canvas.KEY_POUND:
                if (Config.gpsSupport && this.dialogVisible) {
                    this.app.screens.task.cancel();
                    return;
                }
                break;

            case Canvas.KEY_NUM0:
                if (Config.gpsSupport) {
            	    this.app.screens.task.start();
            	    return;
                }
                break;

            case Canvas.KEY_NUM1:
                runMenuAction(1);
                return;

            case Canvas.KEY_NUM2:
                runMenuAction(2);
                return;

            case Canvas.KEY_NUM4:
        	    return;

            case Canvas.KEY_NUM5:
        	    runMenuAction(4);
        	    return;

            case Canvas.KEY_NUM6:
        	    if (super.screenId == 400) {
        	        return;
                }
                break;

            case Canvas.KEY_NUM7:
        	    runMenuAction(5);
                return;

            case Canvas.KEY_NUM8:
                return;

            case Canvas.KEY_NUM9:
                runMenuAction(6);
                break;
            }
        }
    }

    /**
     * Refreshes the colours and the status icon, and re-enables the sound item whenever the menu
     * exists.
     */
    public final void onActivate()
    {
        super.onActivate();

	applyColorScheme(Settings.lightTheme);
        updateGpsState();

        if (this.menuItems != null && this.menuItems[0] != null) {
            this.menuItems[0].enabled = true;
            refreshMenu();
        }
    }

    /**
     * The comments in the branches show that true sets the light background; the map view is told
     * first, and nothing changes when the requested scheme is already applied.
     */
    private void applyColorScheme(boolean dark)
    {
        if (this.colorsDark == dark)
            return;

        if (this.mapView != null) {
            this.mapView.setColorScheme(dark);
        }

        if (dark) {
            // Light background
            super.screenBackground = 0xF6F7F8;
            super.screenLineColor = 0x92AABF;
            super.screenForeground = 0x1D3749;

            this.arrowFill = 0xFFDD00;
            this.arrowBorder = 0x0;

            this.arrowFillActive = 0x6F88C0;
            this.arrowBorderActive = 0x3A5183;

            this.backgroundColor = 0xF9F5EF;
            this.textColor = 0;
            this.borderColor = 0xBAD5EC;
            this.headerColor = 0xECF0F3;
            this.accentColor = 0xDB0000;
        } else {
            // Dark background
            super.screenBackground = 0x0;
            super.screenLineColor = 0xA7A7A7;
            super.screenForeground = 0xffffff;

            this.arrowFill = 0xFFDD00;
            this.arrowBorder = 0x45A7D9;

            this.arrowFillActive = 0x8AD1F5;
            this.arrowBorderActive = 0x45A7D9;

            this.backgroundColor = 0x05284E;
            this.textColor = 0xffffff;
            this.borderColor = 0xA7A7A7;
            this.headerColor = 0;
            this.accentColor = 0xffffff;
        }

	this.colorsDark = dark;
    }

    protected abstract void updateLayout();

    /**
     * Gives 0 when GPS support or the setting is off, or while no reading is active; otherwise the
     * heading of the last reading.
     */
    public final int currentGpsHeading()
    {
	if (!Config.gpsSupport) 
	    return 0;
	else
	    return (Settings.gpsEnabled && this.gpsActive) ? this.gpsFix.heading : 0;
    }

    /**
     * "what" is a bit mask of changes; the subclass sees it first, then each handled bit is
     * cleared in the data's changeFlags as its text is rebuilt.
     */
    protected final void updateDrawState(int what)
    {
	handleStateChange(what);

	if ((what & 0x1000) != 0) {
	    this.dataSource.changeFlags &= ~0x1000;
	    // The prefix icon is taken before updateLineText, because its width narrows lineTextB.
	    this.prefixIcon = this.dataSource.eventIcon;
	}

	updateLineText(what, false);

	if ((what & 4) != 0) {
	    this.dataSource.changeFlags &= ~4;
	    this.lineTextC.setText(this.dataSource.eventInfo);
	    // Event info is wrapped to one line, with bottomY as the width.
	    UiUtils.wrapText(this.lineTextC, this.labelFont, 1, this.bottomY);
	}

	updateGpsState();

	GpsStatus gpsNavInfo;

	// Readings are only tried in status states 1 and 4; any other state, or GPS turned off, drops
	// gpsActive.
	if (Config.gpsSupport && Settings.gpsEnabled
	    && ((this.gameState.gpsStatus).state == 1
		|| (this.gameState.gpsStatus).state == 4)) {
	    gpsNavInfo = this.gameState.gpsStatus;
	    if (this.app.screens.readFix(this.gpsFix,
				       gpsNavInfo.timestamp)) {
		// Status time 5000 and reading time 3900 give 1100, which is more than 1000, so the icon
		// is hidden while gpsActive stays true.
		if ((gpsNavInfo.timestamp - this.gpsFix.time) <= 1000) {
		    this.gpsIcon = Images.load(GpsFix.iconPath(this.gpsFix.signal), true);
		} else {
		    this.gpsIcon = null;
		}
		// When gpsActive changes either way, lineTextB is rewrapped by passing true to
		// updateLineText.
		if (!this.gpsActive) {
		    this.gpsActive = true;
		    updateLineText(0, true);
		}
	    } else {
		if (this.gpsActive) {
		    this.gpsActive = false;
		    updateLineText(0, true);
		}
	    }
	} else {
	    if (this.gpsActive) {
		this.gpsActive = false;
		updateLineText(0, true);
	    }
	}
        if (Config.gpsSupport) {
            // the waiting dialog stays while the task has items and has not expired
            BackgroundTask task = this.app.screens.task;
            // The dialog shows while the task has items and either expiresAt is -1 or still lies
            // ahead of the current time.
            this.dialogVisible = task.items != null
                && (task.expiresAt == -1L
                    || task.expiresAt - System.currentTimeMillis() > 0L);
        }

        switch (this.pageState) {
        case 1:
        case 2: {
            // Shift binds weaker than plus, so this is width - 2 * (margin + 6); 240 px with a
            // margin of 19 gives 190.
            int textWidth = this.screenWidth - (this.margin + 6 << 1);
            this.lineTextA.setText(this.dataSource.getDescription());
            UiUtils.wrapText(this.lineTextA, this.font, 5, textWidth);

            // rotate the direction arrow to the current heading
            int centerX = this.screenWidth / 2;
            // The arrow's centre sits halfway between the header's bottom and the screen's bottom.
            int centerY = (this.headerHeight + this.screenHeight) / 2;
            this.dataSource.changeFlags &= ~0x100;
            int heading = this.dataSource.heading;
            // A layout 180 px high gives a radius of 60 and a tail of 15.
            int radius = this.layout.height / 3;
            int tail = radius / 4;
            // The trig results are divided by 1000 and then treated as parts of 100000, so radius
            // * cos / 100000 is the tip's x offset; the tail points the opposite way at a quarter
            // of the radius, and the wings use the angles 225 - heading and -45 - heading with sin
            // for x and cos for y.
            int sin = FixedMath.sin(heading * 1000000) / 1000;
            int cos = FixedMath.cos(heading * 1000000) / 1000;
            this.arrowPoints[0][0] = centerX + radius * cos / 100000;
            this.arrowPoints[0][1] = centerY - radius * sin / 100000;
            this.arrowPoints[1][0] = centerX
                + FixedMath.sin((225 - heading) * 1000000) / 1000 * radius / 100000;
            this.arrowPoints[1][1] = centerY
                - FixedMath.cos((225 - heading) * 1000000) / 1000 * radius / 100000;
            this.arrowPoints[2][0] = centerX - tail * cos / 100000;
            this.arrowPoints[2][1] = centerY + tail * sin / 100000;
            this.arrowPoints[3][0] = centerX
                + FixedMath.sin((-45 - heading) * 1000000) / 1000 * radius / 100000;
            this.arrowPoints[3][1] = centerY
                - FixedMath.cos((-45 - heading) * 1000000) / 1000 * radius / 100000;
            break;
        }
        case 3:
            // Page 3 rewraps the status text only when bit 0x400 is set.
            if ((what & 0x400) != 0) {
                int textWidth = this.screenWidth - (this.margin + 6 << 1);
                this.dataSource.changeFlags &= ~0x400;
                this.lineTextA.setText(this.dataSource.statusText);
                UiUtils.wrapText(this.lineTextA, this.font, 5, textWidth);
                return;
            }
            break;
        }
    }

    protected abstract void handleStateChange(int what);

    /**
     * Returns unless bit 2 is set or the caller forces a rewrap; otherwise rewraps the description
     * into lineTextB at the current width.
     */
    private void updateLineText(int what, boolean updateAny)
    {
	if (!updateAny &&
	    ((what & 2) == 0))
	    return;

	this.textX = this.baseY;
	if (this.prefixIcon != null) {
	    // Shift binds weaker than plus, so this takes off (icon width + 6) * 2; a base of 200 with
	    // a 20 px icon leaves 148.
	    this.textX -= this.prefixIcon.getWidth() + 6 << 1;
	}
	this.lineTextB.setText(this.dataSource.getDescription());
	UiUtils.wrapText(this.lineTextB, this.font, this.lineIndex,
				   this.textX);
    }

    /**
     * Draws the prefix icon and the lineTextB lines in color1; the text block is centred in a band
     * lineIndex lines high that starts at y 2.
     */
    protected final void drawLines(Graphics g, int color1)
    {
        int prefixIconRight = -1;
        if (this.prefixIcon != null) {
            int x = this.leftX;
            int y = 2;
            // The icon's centre is half the band's height down: with lineIndex 3 and a 14 px font,
            // y is 2 + 21 = 23.
            y += (this.lineIndex * this.font.height >> 1);
            prefixIconRight = x + this.prefixIcon.getWidth() + 6;
            g.drawImage(this.prefixIcon, x, y, Graphics.VCENTER | Graphics.LEFT);
        }
	if (this.lineTextB.hasText()) {
            g.setColor(color1);
	    int lineY = 2;
	    // Starting half the unused lines lower centres the wrapped lines; 3 allowed lines, 1 used
	    // and a 14 px font give y 16.
	    lineY += ((this.lineIndex - this.lineTextB.lineCount) * this.font.height >> 1);

            int x = prefixIconRight <= 0 ? (this.leftX + this.textX / 2) :
                                            (prefixIconRight + this.textX / 2);
	    int step = this.font.height;
	    // drawNextLine returns a negative value when no line is left, which ends the loop.
	    while (this.lineTextB.drawNextLine(g, this.font, x, lineY,
                    Graphics.TOP | Graphics.HCENTER) >= 0) {
		lineY += step;
            }
	}
    }

    /**
     * Draws at most one line of lineTextC, centred at contentWidth, with its top at scrollOffset.
     */
    protected final void drawLineText(Graphics g)
    {
	if (this.lineTextC.hasText()) {
            g.setColor(super.screenForeground);
	    this.lineTextC.drawNextLine(g, this.labelFont, this.contentWidth, this.scrollOffset,
                             Graphics.TOP | Graphics.HCENTER);
	}
    }

    /**
     * Paints a box inset by margin with a 30 px header band, a small accent marker, lineTextA in
     * the hint font, a double border and a double line under the header.
     */
    protected final void drawFrame(Graphics graphics)
    {
        int left = 0 + this.margin;
        int right = 0 + this.screenWidth - this.margin;
        int top = this.margin;
        int bottom = this.screenHeight;
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(left, top, right - left, bottom - top);
        graphics.setColor(headerColor);
        graphics.fillRect(left, top, right - left, top + 30 - top);
        graphics.setColor(this.accentColor);
        int center = (left + right) / 2;
        int y = this.margin;
        y += 4;
        // The marker is bars 8, 6 and 4 px wide stacked from margin + 4, then a 6 by 6 block 2 px
        // lower.
        graphics.fillRect(center - 4, y, 8, 5);
        y += 5;
        graphics.fillRect(center - 3, y, 6, 5);
        y += 5;
        graphics.fillRect(center - 2, y, 4, 5);
        y += 7;
        graphics.fillRect(center - 3, y, 6, 6);
        graphics.setColor(this.textColor);
        int textY = 5;
        int textY0 = 30;
        int x = this.screenWidth / 2;
        textY += this.margin + textY0;
        // Hint lines are spaced by the font height plus 5, and the first starts 35 px below the
        // margin.
        y = Fonts.hint.height + 5;
        if (this.lineTextA.hasText()) {
            while (this.lineTextA.drawNextLine(graphics, Fonts.hint, x, textY,
                                        Graphics.TOP | Graphics.HCENTER) >= 0) {
                textY += y;
            }
        }
        graphics.setColor(this.borderColor);
        left = 0 + this.margin;
        right = 0 + this.screenWidth - this.margin;
        top = this.margin;
        // The border stops 4 px above the filled area's bottom.
        bottom = this.screenHeight - 4;
        graphics.drawRect(left, top, right - left, bottom - top);
        graphics.drawRect(left + 1, top + 1, right - left - 2, bottom
                        - top - 2);
        y = this.margin;
        textY0 = 30;
        y += textY0;
        graphics.drawLine(left, y, right, y);
        graphics.drawLine(left, y + 1, right, y + 1);
    }

    /**
     * Two triangles, tip-wing-tail and tip-tail-wing, fill the arrow. The outline is drawn at its
     * place, one pixel left and one pixel down, and the points then go back to their place.
     */
    protected final void drawArrow(Graphics graphics, boolean heightActive)
    {
	int arrowFill;
        int arrowBorder;
	// The caller's flag picks the active colour pair for both fill and outline.
	if (heightActive) {
	    arrowFill = this.arrowFillActive;
	    arrowBorder = this.arrowBorderActive;
	} else {
	    arrowFill = this.arrowFill;
	    arrowBorder = this.arrowBorder;
	}
	graphics.setColor(arrowFill);
	graphics.fillTriangle(this.arrowPoints[0][0],
			      this.arrowPoints[0][1],
			      this.arrowPoints[1][0],
			      this.arrowPoints[1][1],
			      this.arrowPoints[2][0],
			      this.arrowPoints[2][1]);
	graphics.fillTriangle(this.arrowPoints[0][0],
			      this.arrowPoints[0][1],
			      this.arrowPoints[2][0],
			      this.arrowPoints[2][1],
			      this.arrowPoints[3][0],
			      this.arrowPoints[3][1]);

	graphics.setColor(arrowBorder);
	drawArrowOutline(graphics);
	// The three shifts add up to zero, which leaves arrowPoints as updateDrawState computed them.
	moveArrow(-1, 0);
	drawArrowOutline(graphics);
	moveArrow(1, 1);
	drawArrowOutline(graphics);
	moveArrow(0, -1);

        // header bar with the description text
	graphics.setColor(this.backgroundColor);
	// The header is painted after the arrow, so it covers any part of the arrow that reaches into
	// it.
	graphics.fillRect(0, 0, super.width, this.headerHeight);
	graphics.setColor(this.borderColor);
	graphics.drawLine(0, this.headerHeight, super.width,
                this.headerHeight);
	graphics.setColor(this.textColor);
	int textY = 4;
	int x = this.screenWidth / 2;
	if (this.lineTextA.hasText()) {
	    int step = this.font.height;
	    while (this.lineTextA.drawNextLine(graphics, this.font, x,
                        textY, Graphics.TOP | Graphics.HCENTER) >= 0) {
		textY += step;
	    }
	}
    }

    /**
     * Links each point to the next, and the modulo joins point 3 back to point 0 to close the
     * shape.
     */
    private void drawArrowOutline(Graphics g)
    {
	int n = this.arrowPoints.length;
	for (int i = 0; i < n; i++) {
	    int j = (i + 1) % n;
	    g.drawLine(this.arrowPoints[i][0],
		       this.arrowPoints[i][1],
		       this.arrowPoints[j][0],
		       this.arrowPoints[j][1]);
	}
    }

    /**
     * Shifts all four points in place; drawArrow relies on undoing each shift itself.
     */
    private void moveArrow(int dx, int dy)
    {
	int n = this.arrowPoints.length;
	for (int i = 0; i < n; i++) {
	    this.arrowPoints[i][0] += dx;
	    this.arrowPoints[i][1] += dy;
        }
    }

    public void onHide()
    {
        super.onHide();

	// Each hide also calls release on the controller.
	this.app.release();
    }

    public final void onPause()
    {
    }

    /**
     * Recomputes the layout and asks for a redraw.
     */
    public final void onDestroy()
    {
	updateLayout();

        super.redraw();
    }

    protected final void goBack()
    {
	this.app.screens.goBack();
    }

    protected final void onCommand(int id)
    {
	// Command 2 shows the stored location, but only when the state has one and the core is idle.
	if (id == 2 && this.app.state.hasLocation) {
            if (this.app.core.isIdle()) {
                this.app.core.showLocation(this.app.state.locationX, this.app.state.locationY, 0);
            }
	}
    }

    private void updateGpsState()
    {
	int id;
	// An id of -1 keeps the current icon; any other id loads the icon for the current theme.
	if ((id = this.dataSource.getIconId())
	    != -1)
	    this.gpsStatusIcon = this.manager.getIcon(id, null, Settings.lightTheme);
    }

    /**
     * Paints the theme's translucent background, a border one pixel outside it, the centred status
     * icon, then the title in the small font and the subtitle in the title font.
     */
    protected final void drawPanel(Graphics g)
    {
        if (Settings.lightTheme) {
            g.drawImage(panelBackgroundOn, this.panelX, this.panelY, Graphics.TOP
                        | Graphics.LEFT);
        } else {
            g.drawImage(this.panelBackgroundOff, this.panelX, this.panelY,
                        Graphics.TOP | Graphics.LEFT);
        }
        UiUtils.drawBorder(g, this.panelX - 1, this.panelY - 1,
                             this.panelX + this.panelWidth, this.panelY
                             + this.panelHeight, 0, 0);
        if (this.gpsStatusIcon != null) {
            g.drawImage(this.gpsStatusIcon, this.iconX, this.iconY,
                        Graphics.VCENTER | Graphics.HCENTER);
        }
        g.setColor(super.screenForeground);
        this.smallFont.drawChars(this.titleChars, g, 0,
                                    this.titleChars.length, this.titleX, this.titleY,
                                    Graphics.TOP | Graphics.HCENTER);
        this.titleFont.drawChars(this.subtitleChars, g, 0,
                                    this.subtitleChars.length, this.subtitleX, this.subtitleY,
                                    Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws nothing while no reading is active or while the icon was dropped for being stale.
     */
    protected final void drawGpsIcon(Graphics g)
    {
        if (this.gpsActive && this.gpsIcon != null) {
            g.drawImage(this.gpsIcon, this.gpsX, this.gpsY, this.gpsIconSpacing);
        }
    }

    /**
     * Builds the translucent box only when no cached image exists; hiding the dialog drops the
     * cache so the next showing matches the current theme.
     */
    protected final void drawDialog(Graphics g)
    {
        if (this.dialogVisible) {
            // The local copy shadows the static field; both are set together when the image is
            // built.
            Image dialogImage = this.dialogImage;
            if (dialogImage == null) {
                int color;
                int alpha;
                if (Settings.lightTheme) {
                    color = 0xF6F7F8;
                    alpha = 200;
                } else {
                    color = 0;
                    alpha = 100;
                }
                dialogImage = this.dialogImage = UiUtils.createTranslucentImage(this.dialogWidth, this.dialogHeight, color, alpha);
            }

            g.drawImage(dialogImage, this.dialogX, this.dialogY, Graphics.TOP
                        | Graphics.LEFT);
            UiUtils.drawBorder(g, this.dialogX - 1, this.dialogY - 1,
                                 this.dialogX + this.dialogWidth, this.dialogY + this.dialogHeight, 0, 0);
            g.setColor(super.screenForeground);

            int x = super.width / 2;
            int y = this.dialogY + 6;
            this.hintFont.drawText(this.dialogLine1, g, x, y, Graphics.TOP
                            | Graphics.HCENTER);
            // The second line starts one hint line plus 6 px below the first.
            y = y + (this.hintFont.height + 6);
            this.hintFont.drawText(this.dialogLine2, g, x, y, Graphics.TOP
                            | Graphics.HCENTER);
        } else {
            this.dialogImage = null;
        }
    }

    /**
     * Action 1 decrements selectedIndex with no lower bound and redraws; every action returns
     * false.
     */
    public final boolean onKeyAction(int keyAction)
    {
	switch (keyAction) {
	case 1:
	    selectedIndex--;
	    redraw();
	    break;
	}
	return false;
    }
}
