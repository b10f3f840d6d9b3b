package uk.gov.alleza.maestro.reader;

/**
 * Thrown for plan input that cannot be read or holds an unknown category.
 */
public class XmlReaderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XmlReaderException(String message) {
		super(message);
	}
}
