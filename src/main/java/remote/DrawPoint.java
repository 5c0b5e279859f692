/*
 * Immutable point of a line with an integer type, built by ServerConnector.requestLines from the
 * server's reply lines.
 */
package remote;

public class DrawPoint {
    private final double x;
    private final double y;
    private final int type;

    public DrawPoint(double x, double y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getType() {
        return type;
    }
}
