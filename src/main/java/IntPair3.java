/**
 * A container for two integers.
 */
public final class IntPair3
{
	int first;
	int second;
	public IntPair3(int e1, int e2)
	{
		second = e2;
		first = e1;
	}
}
