/**
 * Length/distance pair of an LZ77 match together with its deflate codes
 * and extra bits.
 */
public final class LzMatchCode extends Token {
	private int distance;
	private int length;

	byte distCode;
	byte distExtraBits = 0;
	short distExtra;

	short lengthCode = 0;
	byte lengthExtraBits = 0;
	byte lengthExtra = 0;

	/**
	 * Creates a new code dependent on length and distance.
	 * @param length the length of the matched data
	 * @param distance the backward distance
	 */
	public LzMatchCode(int length, int distance) {
		super(false);
		this.distance = distance;
		this.length = length;

		//compute distance code
		int dist = distance-1;
		if (dist < 4) {
			distCode = (byte)dist;
		} else {
			distCode = 4;
			int code = 4;
			distExtraBits=1;
			while (distExtraBits<14) {
				int base = 1 << distExtraBits;
				for (int j=0; j<2; j++) {
					int extra = dist - code;
					if (extra<base) {
						distExtra = (short)extra;
						// Returns early from the loop, so the length code is computed here as
						// well.
						computeLengthCode(length);
						return;
					}
					code += base;
					distCode++;
				}
				distExtraBits++;
			}
			throw new IllegalArgumentException("Distance exeedes its maximum"
											   +" (was "+distance+")");
		}

		// compute length code
		computeLengthCode(length);
	}

	/**
	 * Utility function to comput the length code.
	 */
	private void computeLengthCode(int length) {
		if (length<3) 
			throw new IllegalArgumentException("Length cannot be less than 3"
											   +" (was "+length+")");
		if (length<11) {
			lengthCode = (short)(length+254);
			return;
		} 
		
		// 258 is checked before the loop, which would otherwise give it code 284.
		if (length == 258) {
			lengthCode = 285;
			return;
		}
			
		// Lengths 3 to 10 map to codes 257 to 264; from 11 up, four codes share each extra-bit
		// count from 1 to 5. E.g. 13 gives code 266, extra 0.
		int code = 11;
		lengthCode = 265;
		lengthExtraBits = 1;
		while (lengthExtraBits<6) {
			int base = 1 << lengthExtraBits;
			for (int j=0; j<4; j++) {
				int extra = length - code;
				if (extra<base) {
					lengthExtra = (byte)extra;
					return;
				}
				lengthCode++;
				code+=base;
			}
			lengthExtraBits++;
		}
		throw new IllegalArgumentException("Length exeedes its maximum"+
										   " (was "+length+")");
	}

	/**
	 * Returns the string representation.
	 */
	public final String toString() {
		return "<"+length+", "+distance+">";
	}
}
