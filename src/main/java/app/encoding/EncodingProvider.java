/*
 * Abstract source of encodings that lists them and looks one up by id or by position.
 */
package app.encoding;

import java.util.List;

import org.zenvovel.encoding.Encoding;

public abstract class EncodingProvider {

	public abstract List<Encoding> encodings();

	public abstract Encoding getEncoding(String id);

	public abstract Encoding getEncoding(int index);
}
