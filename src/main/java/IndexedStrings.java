/* Contains an indexed set of strings */

public final class IndexedStrings {
	
	/** Layout of the files: 1 for tiled YCbCr files, 0 for the others */
	int format;
	
	/** The strings */
	public String[] values;

	
	/**
	 * The array is stored as given, so later changes to it are visible here.
	 */
	public IndexedStrings(int format, String[] values) {
		this.format = format;
		this.values = values;
	}
}
