/*
 * Immutable x and y pair for a center point, set once in the constructor.
 */
package model.data;

final class CenterCoord {
    private final double centerX;
    private final double centerY;

    public CenterCoord(double first, double second) {
        centerX = first;
        centerY = second;
    }

    public double getX() {
        return centerX;
    }

    public double getY() {
        return centerY;
    }
}
