/*
 * Pairs start and end positions, copied into FixedPosition snapshots at construction; subclasses
 * supply the label.
 */
package app.textcache;

public abstract class Range {
	public final Position start;
	public final Position end;

	public Range(Position start, Position end) {
		this.start = new FixedPosition(start);
		this.end = new FixedPosition(end);
	}

	abstract public String getLabel();
}
