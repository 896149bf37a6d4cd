/*
 * Supplies exactly one encoding, named auto, and returns it for every lookup.
 */
package app.encoding;

import java.util.Collections;
import java.util.List;

import org.zenvovel.encoding.Encoding;

public final class AutoEncodings extends EncodingProvider {

	public final Encoding autoEncoding = new Encoding(null, "auto", "auto");

	@Override
	public List<Encoding> encodings() {
		return Collections.singletonList(autoEncoding);
	}

	/**
	 * The name is ignored, so an unknown or null name and any index all give the same encoding.
	 */
	@Override
	public Encoding getEncoding(String name) {
		return autoEncoding;
	}

	@Override
	public Encoding getEncoding(int index) {
		return autoEncoding;
	}
}
