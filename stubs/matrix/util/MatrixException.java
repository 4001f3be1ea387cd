package matrix.util;

/**
 * Stand-in for the PLM server's checked exception.
 */
public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
