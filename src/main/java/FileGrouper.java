import java.util.Enumeration;
import java.util.Vector;

/**
 * A utility class for grouping file names by type and sorting them.
 */
public final class FileGrouper
{
	/**
	 * Sorts a list of Strings according to the order of their characters in the Unicode table.
	 *
	 * @param names vector containing Strings only
	 * @throws IllegalArgumentException if given a vector containing non-String elements
	 */
	public static void sortStrings(Vector names)
	{
		// Exchange sort: after pass k, slot k holds the smallest remaining string by
		// String.compareTo. It takes quadratic time and keeps the vector's size unchanged.
		for (int k = 0; k < names.size(); k++)
		{
			for (int i = k + 1; i < names.size(); i++)
			{
				try
				{
					String next = (String) names.elementAt(i);
					String prev = (String) names.elementAt(k);
					// Compare "next" two strings
					if (next.compareTo(prev) < 0)
					{
						names.setElementAt(next, k);
						// Re-save the name
						names.setElementAt(prev, i);
					}
				}
				catch(ClassCastException x)
				{ throw new IllegalArgumentException("Vector contains non-String elements"); }
			}
		}
	}

	/**
	 * Sorts a list of String objects according to their extensions and
	 * the order specified in an array of Strings.
	 * Names whose extension is missing or not listed are sorted and put at the end.
	 * 
	 * @param names list of objects, must be convertable to Strings
	 * @param types array of Strings containing extensions of the desired types, 
	 *  may or may not start with a dot
	 * @param caseSensitive not used
	 * @return number of names found for each of the given types
	 * @throws IllegalArgumentException if the given Vector contains other objects than Strings
	 */
	public static int[] groupByType(Vector names, String[] types, boolean caseSensitive)
	{
		// The dot convention comes from the first type alone, so an empty types array throws
		// ArrayIndexOutOfBoundsException here.
		boolean useDot = types[0].startsWith(".");

		int[] result = new int[types.length];

		// Names whose type is not in the list
		Vector uncategorized = new Vector();

		// One section for each of the given types
		Vector[] sections = new Vector[types.length];

		for (Enumeration lookup = names.elements(); lookup.hasMoreElements(); )
		{
			try
			{
				String file, extension;
				Vector section;
				file = (String) lookup.nextElement();
				if (types == null)
				{
					throw new NullPointerException("List of supported types can't be null");
				}
				// A name without an extension gets index -1 and joins the uncategorized group.
				int index = (extension = StringUtil.getExtension(file, useDot)) == null
					? -1 : FileTypeDetector.indexOfType(extension, types);

				if (index == -1)
				{
					uncategorized.addElement(file);
					continue;
				}

				// Sections are created only on first use, so a type with no matching names keeps a
				// null slot.
				section = sections[index] == null ?
					(sections[index] = new Vector()) : sections[index];

				// Add the file to it's accurate section
				section.addElement(file);
			}
			catch(ClassCastException x)
			{ throw new IllegalArgumentException("Vector contains non-String elements"); }
		}

		// Sort sectioned elements and add them in the final categorized sequence
		names.removeAllElements();
		// names is cleared only after the loop above has finished enumerating it. It is refilled
		// in the order of types, and result[k] counts the names that matched types[k].
		for (int k = 0; k < sections.length; k++)
		{
			if (sections[k] == null)
			{
				result[k] = 0;
				continue;
			}
			sortStrings(sections[k]);
			result[k] = sections[k].size();
			Enumeration list = sections[k].elements();
			while (list.hasMoreElements())
			{
				// Put this name to the end
				names.addElement(list.nextElement());
			}
		}

		// Unmatched names are sorted among themselves and always placed after every typed section.
		sortStrings(uncategorized);
		// Put all these files to the end
		for (Enumeration lookup2 = uncategorized.elements(); lookup2.hasMoreElements(); )
		{
				names.addElement(lookup2.nextElement());
		}

		return result;
	}
	private FileGrouper()
	{}
}
