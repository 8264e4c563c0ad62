package dssy;

import java.util.ArrayList;

/** One freehand stroke of a GraffitiView: start point and curve points relative to the view size. */
public final class GraffitiStroke {
    public float x;
    public float y;
    public final float size;
    public final int alpha;
    public final int color;
    public final ArrayList<float[]> points = new ArrayList<>();

    public GraffitiStroke(float size, int alpha, int color) {
        this.size = size;
        this.alpha = alpha;
        this.color = color;
    }
}
