/*
 * Turns 8x8 coefficient blocks into sample values: each block is multiplied by one of two
 * quantization tables, reordered by ZigZag.scan into a shared 64-entry buffer, inverse-transformed
 * by Dct8x8, and its 64 values are written to the inherited output stream. The table is picked
 * once in the constructor from the component kind.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class BlockEncoder extends BoxDownscaleStream
{
	private int tableIndex;
	private int[] quantTable;

	int blockIndex = 0;
	private int[] block = new int[64];

	public BlockEncoder(int kind, int width, int height, int horizontalFactor, int verticalFactor, int maxHorizontalFactor, int maxVerticalFactor, int restartFreq, OutputStream baseOut)
	{

		// Ratios are integer quotients, so a maximum factor of 2 over a factor of 1 gives 2, while
		// 3 over 2 truncates to 1.
		super(kind, width, height, horizontalFactor, verticalFactor, maxHorizontalFactor / horizontalFactor, maxVerticalFactor / verticalFactor, baseOut);

		tableIndex = kind == 1 ? 0 : 1;
	}
	public final void writeBlocks(int[][] blocks)
	throws IOException
	{
		for (int k = 0; k < blockCount; k ++)
		{
			int[] block = blocks[k];
			// Pick the quantization table for this component
			quantTable = QuantizationTables.tables[tableIndex];
			// Multiply factors
			for (int i = 0; i < block.length; i ++)
			{
				// This multiplies the caller's array in place, so the blocks hold dequantized
				// values afterwards.
				block [i] *= quantTable[i];
			}
			// Scan coefficients
			ZigZag.scan(block, this.block);

			Dct8x8.inverseDct(this.block);

			for (int i = 0; i < this.block.length; i ++)
			{
				out.write(this.block[i]);
			}
		}
	}
}
