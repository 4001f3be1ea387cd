package matrix.db;

/**
 * Stand-in for the PLM server's BusinessObjectProxy: names one file of one object for the file URL
 * service. The two flags are kept for the signature only.
 */
public class BusinessObjectProxy {

	private final String oid;
	private final String format;
	private final String fileName;

	public BusinessObjectProxy(String oid, String format, String fileName, boolean flag1, boolean flag2) {
		this.oid = oid;
		this.format = format;
		this.fileName = fileName;
	}

	public String getOID() {
		return oid;
	}

	public String getFormat() {
		return format;
	}

	public String getFileName() {
		return fileName;
	}
}
