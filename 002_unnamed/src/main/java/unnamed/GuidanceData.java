package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What the guidance screen shows; each change sets its bit in changeFlags: 0x1000 event icon, 2
 * line text, 4 event info, 0x100 heading, 0x400 status text.
 */
public final class GuidanceData {

    public int changeFlags;

    /** Degrees, 0 = right, counter-clockwise. */
    public int heading;

    public String statusText;

    public Image eventIcon;

    public String eventInfo;

    private String description;

    private int iconId;

    /** The line text: the destination's label while a route is on. */
    public String getDescription() {
        return description;
    }

    /** The GPS status icon to show, -1 to keep the current one. */
    public synchronized int getIconId() {
        int id = iconId;
        iconId = -1;
        return id;
    }

    synchronized void setIconId(int id) {
        iconId = id;
    }

    synchronized void update(int heading, String description, String eventInfo, Image eventIcon, String statusText) {
        if (heading != this.heading) {
            this.heading = heading;
            changeFlags |= 0x100;
        }
        if (!same(description, this.description)) {
            this.description = description;
            changeFlags |= 2;
        }
        if (!same(eventInfo, this.eventInfo)) {
            this.eventInfo = eventInfo;
            changeFlags |= 4;
        }
        if (eventIcon != this.eventIcon) {
            this.eventIcon = eventIcon;
            changeFlags |= 0x1000;
        }
        if (!same(statusText, this.statusText)) {
            this.statusText = statusText;
            changeFlags |= 0x400;
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
