package app.region;

/**
 * An integer coordinate pair whose fields are fixed at construction.
 */
public final class Point2 {
  public final int xCoord;
  public final int yCoord;

  public Point2(int x, int y) {
    this.xCoord = x;
    this.yCoord = y;
  }
}
