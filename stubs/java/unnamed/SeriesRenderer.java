package unnamed;

/**
 * Stand-in for achartengine's org.achartengine.renderer.XYSeriesRenderer, under the name the
 * decompiled code gives it (also called BarRenderer there: that is this class): how one series
 * looks.
 */
public class SeriesRenderer {
    private int color = 0xff0000ff;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
