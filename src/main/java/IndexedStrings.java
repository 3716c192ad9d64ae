/* Contains an indexed set of strings */

public final class IndexedStrings {
	
	/** The size of the string set */
	int size;
	
	/** The strings */
	public String[] values;

	
	public IndexedStrings(int size, String[] keypressed) {
		this.size = size;
		this.values = keypressed;
	}
}
