/*
 * A range whose label is a fixed string given at construction.
 */
package app.textcache;

public class LabeledRange extends Range {
	public final String label;

	public LabeledRange(Position start, Position end, String label) {
		super(start, end);
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}
}
