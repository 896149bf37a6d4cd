/*
 * Immutable pair of integer coordinates, set once in the constructor.
 */
package app.region;

public final class FixedPoint {
  public final int xCoord;
  public final int yCoord;

  public FixedPoint(int x, int y) {
    this.xCoord = x;
    this.yCoord = y;
  }
}
