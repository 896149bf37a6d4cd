/*
 * Maps alignment kinds to one-byte codes; fromCode keeps only the low byte, so 0x103 reads as
 * CENTER, and unknown codes give UNDEFINED.
 */
package app.textcache;

public enum Alignment {
	UNDEFINED((byte) 0x00),
	LEFT((byte) 0x01),
	RIGHT((byte) 0x02),
	CENTER((byte) 0x03),
	JUSTIFY((byte) 0x04),
	LINESTART((byte) 0x05);

	public byte code;

	Alignment(byte code) {
		this.code = code;
	}

	public static Alignment fromCode(int code) {
		byte c = (byte) code;
		for (Alignment a : values()) {
			if (a.code == c) {
				return a;
			}
		}
		return UNDEFINED;
	}
}
