package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Draws the map data into the Surface with a Rasterizer: areas as mode-0 polygons, roads as
 * mode-1 outlines of their polylines widened to the road's width.
 */
public final class MapView {

    /** Background, block, park, water, road, road edge. */
    private static final int[] LIGHT = {0xF2EFE9, 0xDDD6CC, 0xC4E3B0, 0x9DCBE0, 0xFFFFFF, 0x9A8F80};

    private static final int[] DARK = {0x1B2230, 0x2F3846, 0x21432A, 0x173752, 0x8A96A8, 0x0A0E14};

    /** Each a list of longitude, latitude pairs in microdegrees. */
    int[][] areas;

    /** The palette index of each area: 1 block, 2 park, 3 water. */
    int[] areaKinds;

    int[][] roads;

    /** In metres. */
    int[] roadWidths;

    Place[] places;

    private final Surface surface;

    private int[] palette;

    MapView(Surface surface) {
        this.surface = surface;
        setColorScheme(Settings.lightTheme);
        load("/map/town.txt");
    }

    /** true: the light palette. */
    public void setColorScheme(boolean light) {
        palette = light ? LIGHT : DARK;
    }

    /**
     * Lines of the data: "area KIND lon lat lon lat ...", "road WIDTH lon lat ...", "place KIND
     * lon lat NAME"; '#' starts a comment.
     */
    private void load(String path) {
        Vector a = new Vector();
        Vector r = new Vector();
        Vector p = new Vector();
        String text = read(path);
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            String[] w = words(text.substring(from, end).trim());
            from = end + 1;
            if (w.length < 2 || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("place")) {
                String name = w[4];
                for (int i = 5; i < w.length; i++) {
                    name += " " + w[i];
                }
                p.addElement(new Place(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[1]), name));
                continue;
            }
            int[] points = new int[w.length - 2];
            for (int i = 0; i < points.length; i++) {
                points[i] = Integer.parseInt(w[i + 2]);
            }
            if (w[0].equals("area")) {
                a.addElement(new int[] {w[1].equals("park") ? 2 : w[1].equals("water") ? 3 : 1});
                a.addElement(points);
            } else {
                r.addElement(new int[] {Integer.parseInt(w[1])});
                r.addElement(points);
            }
        }
        areas = new int[a.size() / 2][];
        areaKinds = new int[areas.length];
        for (int i = 0; i < areas.length; i++) {
            areaKinds[i] = ((int[]) a.elementAt(2 * i))[0];
            areas[i] = (int[]) a.elementAt(2 * i + 1);
        }
        roads = new int[r.size() / 2][];
        roadWidths = new int[roads.length];
        for (int i = 0; i < roads.length; i++) {
            roadWidths[i] = ((int[]) r.elementAt(2 * i))[0];
            roads[i] = (int[]) r.elementAt(2 * i + 1);
        }
        places = new Place[p.size()];
        p.copyInto(places);
    }

    /**
     * The map in the view of p, top-down, or in perspective: rows further up lie further away and
     * close in on the centre column.
     */
    Image render(Projection p, boolean perspective) {
        int w = p.width;
        int h = p.height;
        surface.clear(w, h, palette[0]);
        Rasterizer r = new Rasterizer(surface);
        r.reset();
        if (perspective) {
            // the bottom row stays, the view's top row lands half way down, the horizon a quarter
            r.setProjection(h, 3 * h / 4, h / 2, h / 4, true);
        }
        // rows from h + h / 2 on would be behind the eye
        int limit = perspective ? h + h / 4 : MAX;
        for (int i = 0; i < areas.length; i++) {
            int[] area = areas[i];
            r.beginSolid(palette[areaKinds[i]], 0xFF000000, 0);
            for (int k = 0; k + 1 < area.length; k += 2) {
                p.project(area[k + 1], area[k], 0);
                r.strokeTo(clamp(p.screenX, MAX), clamp(p.screenY, limit));
            }
            r.endStroke();
        }
        double pixelsPerMetre = 1.0 / (1 << p.zoom);
        for (int i = 0; i < roads.length; i++) {
            int[] road = roads[i];
            int n = road.length / 2;
            double[] xs = new double[n];
            double[] ys = new double[n];
            for (int k = 0; k < n; k++) {
                p.project(road[2 * k + 1], road[2 * k], 0);
                xs[k] = clamp(p.screenX, MAX);
                ys[k] = clamp(p.screenY, limit);
            }
            double[] outline = outline(xs, ys, Math.max(1.0, roadWidths[i] * pixelsPerMetre / 2));
            r.beginGradient(1, palette[4], palette[5]);
            for (int k = 0; k + 1 < outline.length; k += 2) {
                r.lineTo((int) (outline[k] * 16), (int) (outline[k + 1] * 16), false);
            }
            r.closePath();
        }
        return Image.createRGBImage(surface.pixels, w, h, false);
    }

    /** Screen coordinates are kept to this, so that edges stay in the short range. */
    private static final int MAX = 8000;

    private static int clamp(int v, int max) {
        return v < -MAX ? -MAX : v > max ? max : v;
    }

    /**
     * The closed outline of the polyline widened by half on each side: the left side forward,
     * then the right side back, with mitred joints and square ends; x, y pairs.
     */
    static double[] outline(double[] xs, double[] ys, double half) {
        // drop repeated points
        int n = 0;
        double[] px = new double[xs.length];
        double[] py = new double[xs.length];
        for (int i = 0; i < xs.length; i++) {
            if (n == 0 || xs[i] != px[n - 1] || ys[i] != py[n - 1]) {
                px[n] = xs[i];
                py[n++] = ys[i];
            }
        }
        if (n < 2) {
            return new double[0];
        }
        double[] out = new double[4 * n];
        for (int i = 0; i < n; i++) {
            double[] in = unit(px, py, i == 0 ? 0 : i - 1);
            double[] next = unit(px, py, i == n - 1 ? n - 2 : i);
            // normals (-dy, dx) of both segments, and their mean
            double mx = -in[1] - next[1];
            double my = in[0] + next[0];
            double length = Math.sqrt(mx * mx + my * my);
            double scale = half;
            if (length < 1e-6) {
                mx = -in[1];
                my = in[0];
            } else {
                mx /= length;
                my /= length;
                scale = Math.min(2 * half, half / (mx * -in[1] + my * in[0]));
            }
            double x = px[i];
            double y = py[i];
            if (i == 0) {
                x -= next[0] * half;
                y -= next[1] * half;
            } else if (i == n - 1) {
                x += in[0] * half;
                y += in[1] * half;
            }
            out[2 * i] = x + mx * scale;
            out[2 * i + 1] = y + my * scale;
            out[4 * n - 2 * i - 2] = x - mx * scale;
            out[4 * n - 2 * i - 1] = y - my * scale;
        }
        return out;
    }

    /** The unit direction of segment i. */
    private static double[] unit(double[] px, double[] py, int i) {
        double dx = px[i + 1] - px[i];
        double dy = py[i + 1] - py[i];
        double length = Math.sqrt(dx * dx + dy * dy);
        return new double[] {dx / length, dy / length};
    }

    private static String read(String path) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = MapView.class.getResourceAsStream(path);
            int c;
            while ((c = in.read()) >= 0) {
                text.append((char) c);
            }
            in.close();
        } catch (Exception e) {
            // no map data: an empty map
        }
        return text.toString();
    }

    private static String[] words(String line) {
        Vector v = new Vector();
        int from = 0;
        while (from < line.length()) {
            int end = line.indexOf(' ', from);
            if (end < 0) {
                end = line.length();
            }
            if (end > from) {
                v.addElement(line.substring(from, end));
            }
            from = end + 1;
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }
}
