/*
 * Decompresses a DEFLATE stream. inflate reads block after block from an LSB-first bit reader and
 * sends literals and length/distance copies to a sliding-window writer, until a block with the
 * final bit set ends. Stored blocks are copied straight through. Fixed-code blocks work out
 * symbols from their bit patterns. Dynamic blocks first rebuild the code-length, literal/length
 * and distance tables with HuffmanTable.build, then decode through decodeSymbol. decodeLength and
 * decodeDistance turn a symbol plus its extra bits into a match length or distance. Apart from the
 * constant CODE_LENGTH_ORDER, all state lives in the reader and writer made for each call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoder for DEFLATE compressed data.
 */
public final class DeflateDecoder {

	private DeflateDecoder() {}

	/**
	 * Output goes through windowOut so matches can copy earlier output; the result is the count
	 * windowOut.tally reports after both streams are closed.
	 */
	public static long inflate(InputStream input, OutputStream output,
            boolean delflate) throws InflateException, InvalidStreamException, IOException
    {
		LsbFirstBitInputStream bitIn = new LsbFirstBitInputStream(input);

        SlidingWindowOutputStream windowOut = new SlidingWindowOutputStream(output);

        loop:
        do {
            // The final-block flag comes before the two-bit type but is checked only after the
            // block is decoded.
            int last = bitIn.readBits(1);
            final int blockType = bitIn.readBits(2);

            switch (blockType) {
                case 0b00: // Stored without compression.
                    final int len = (bitIn.read() & 0xff) | (bitIn.read() << 8);
                    final int nlen = (bitIn.read() & 0xff) | ((bitIn.read() & 0xff) << 8);

                    // NLEN must be the ones' complement of LEN; for example, LEN 0x0005 needs NLEN
                    // 0xFFFA.
                    if (len != (~nlen & 0xffff)) {
                        throw new InflateException("Length complement doesn't suit length in an uncompressed block");
                    }
                    int tmpLen = len;
                    final byte temp[] = new byte[tmpLen];
                    int read = 0;

                    // Jump to byte boundary, then take the already buffered bytes first
                    bitIn.alignToByte();
                    // Bytes already buffered in the bit reader are taken first so none are lost;
                    // the rest are read straight from its source.
                    for (; bitIn.bitCount > 0 && tmpLen != 0; tmpLen--) {
                        temp[read] = (byte) bitIn.read();
                        read++;
                    }
                    new DataInputStream(bitIn.source).readFully(temp, read, tmpLen);
                    // The direct read bypasses bitIn, so its position counter is advanced by hand.
                    bitIn.position += tmpLen;

                    windowOut.write(temp);
                    break;
                case 0b01: // Static Huffman decodes
                    int symbol;

                    for (;;) {
                        // Fixed codes are packed most-significant bit first, so the bits are
                        // reversed; 7-bit values 0..23 become symbols 256..279.
                        if ((symbol = HuffmanTable.reverseBits(bitIn.readBits(7), 7)) <= 23) {
                            symbol += 256;
                        } else {
                            // With an eighth bit, 48..191 become literals 0..143 (48 gives 0) and
                            // 192..199 become 280..287; otherwise a ninth bit gives 400..511,
                            // which become literals 144..255.
                            if ((symbol = (symbol << 1) | bitIn.readBits(1)) >= 48
                                    && symbol <= 191) {
                                symbol -= 48;
                            } else if (symbol >= 192 && symbol <= 199) {
                                symbol += 88;
                            } else if ((symbol = (symbol << 1) | bitIn.readBits(1)) >= 400) {
                                symbol -= 256;
                            } else {
                                throw new InflateException("Invalid fixed Huffman code");
                            }
                        }

                        // After symbols above 256, the distance uses a five-bit fixed code,
                        // reversed the same way before decodeDistance.
                        if (symbol < 256) {
                            // Literal byte
                            windowOut.write(symbol);
                        } else if (symbol == 256) {
                            // End of Block
                            break;
                        } else {
                            // length/distance pair
                            windowOut.copyMatch(decodeLength(symbol, bitIn),
                                    decodeDistance(HuffmanTable
                                            .reverseBits(bitIn.readBits(5), 5),
                                            bitIn));
                        }
                    }
                    break;
                case 0b10: { // Dynamic Huffman codes
                    // The ranges are 257..288 literal/length lengths, 1..32 distance lengths and
                    // 4..19 code-length lengths.
                    final int hlit = 257 + bitIn.readBits(5);
                    final int hdist = 1 + bitIn.readBits(5);
                    final int hclen = 4 + bitIn.readBits(4);

                    // Lengths arrive in CODE_LENGTH_ORDER; entries past hclen stay 0, so those
                    // code-length symbols get no code.
                    final byte[] codeLengths = new byte[19];
                    for (int i = 0; i < hclen; ++i) {
                        codeLengths[ CODE_LENGTH_ORDER[i] ] = (byte) bitIn.readBits(3);
                    }

                    final HuffmanTable clt = HuffmanTable.build(codeLengths, 7);

                    // Both length sets are decoded into one array, so a repeat run may cross from
                    // literal/length into distance lengths before the split below.
                    final byte[] clen = new byte[hlit + hdist];
                    int lp = 0;
                    // Previous length for symbol 16 to repeat; -1 means there is none yet.
                    byte v = -1;

                    while (lp < clen.length) {
                        final byte sym = (byte) decodeSymbol(bitIn, clt);
                        switch (sym) {
                            case 16:
                                if (v == -1) {
                                    throw new InflateException("No previous code length to be copied");
                                }
                                // Repeats the previous length 3..6 times from two extra bits;
                                // checkRepeat keeps the run inside clen.
                                for (int j = checkRepeat(3 + bitIn.readBits(2), lp, clen.length); j-- > 0; ++lp) {
                                    clen[lp] = v;
                                }
                                break;
                            case 17:
                                // repeat code length zero for 3-10 times
                                for (int j = checkRepeat(3 + bitIn.readBits(3), lp, clen.length); j-- > 0; ++lp) {
                                    // Setting v to 0 makes a following 16 repeat zeros.
                                    clen[lp] = v = 0;
                                }
                                break;
                            case 18:
                                // repeat code length zero for 11-138 times
                                for (int j = checkRepeat(11 + bitIn.readBits(7), lp, clen.length); j-- > 0; ++lp) {
                                    clen[lp] = v = 0;
                                }
                                break;

                            default:
                                // code length for symbol lp
                                clen[lp++] = v = sym;
                                break;
                        }
                    }

                    final byte[] litLen = new byte[hlit];
                    final byte[] distLen = new byte[hdist];

                    // The first hlit lengths build the literal/length table and the remaining
                    // hdist lengths build the distance table.
                    System.arraycopy(clen, 0, litLen, 0, litLen.length);
                    System.arraycopy(clen, litLen.length, distLen, 0, distLen.length);

                    final HuffmanTable lit = HuffmanTable.build(litLen, 9);
                    final HuffmanTable dist = HuffmanTable.build(distLen, 6);

                    // Runs until symbol 256; symbols from 257 up are followed by a symbol from the
                    // dist table and its extra bits.
                    for (;;) {
                        final int sym = decodeSymbol(bitIn, lit);
                        if (sym < 256) {
                            // Literal
                            windowOut.write(sym);
                        } else if (sym == 256) {
                            // End of block
                            break;
                        } else {
                            // length/distance pair
                            windowOut.copyMatch(decodeLength(sym, bitIn),
                                    decodeDistance(decodeSymbol(bitIn, dist),
                                            bitIn));
                        }
                    }
                    break;
                }
                default:
                    throw new InflateException("Unrecognized block type");
            }

            // Between blocks, a garbage collection is requested when free heap falls below 131072
            // bytes.
            if (Runtime.getRuntime().freeMemory() < 1024*128) {
                System.gc();
            }

            if (last == 1) break loop;
        } while (true);

		bitIn.close();
		windowOut.close();

		return windowOut.tally.count();
	}

	/**
	 * Decode Huffman code symbol using the two-level Huffman code table.
	 */
	public static int decodeSymbol (BitInputStream bitIn, HuffmanTable table)
    throws InvalidStreamException, IOException {

		Object o = null;
		IntPair entry = null;

		// Peeks without consuming: an IntPair holds the symbol (first) and the bits it uses
		// (second), and null means no code. Any other entry is an IntPair[] sub-table, indexed by
		// the overflowBits that follow once tableBits are skipped.
		o = table.table[bitIn.peekBits(table.tableBits)];
		if (o == null || o instanceof IntPair) {
			// Found symbol in first table, or no code there
			entry = (IntPair)o;
		} else {
			bitIn.skipBits( table.tableBits );
			entry = ((IntPair[])o)[ bitIn.peekBits(table.overflowBits) ];
		}
		
		if (entry == null) {
			throw new InvalidStreamException("Unknown code");
		}
		
		// Only the code's own bits are consumed, so the rest of the peeked bits stay for the next
		// symbol.
		bitIn.skipBits( entry.second);
		return entry.first;
	}

	/**
	 * Order in which the code-length code lengths appear in a dynamic block header.
	 */
	static final int[] CODE_LENGTH_ORDER =
    {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	private static int checkRepeat(int count, int position, int total)
    throws InflateException {
		// For example, at position 280 of 285 a run of 6 exceeds the 5 slots left and throws.
		if (count > total - position) {
			throw new InflateException("Code length repeat exceeds number of codes");
		}
		return count;
	}

	/**
	 * Gets the initial length of a length/distance pair.
	 * 
	 * @param literal extracted from bitstream
	 */
	private static int decodeLength (int literal, BitInputStream bitIn)
    throws InflateException, IOException {
		if (literal < 257) {
			throw new InflateException("Length literal cannot be less than 257 (was "
					+ literal + ")");
		} else if (literal < 265) {
			// Symbols 257..264 have no extra bits and give lengths 3..10.
			return literal - (257 - 3);
		} else if (literal == 285) {
			// 285 alone gives length 258, with no extra bits.
			return 258;
		} else if (literal > 285) {
			throw new InflateException("Length literal cannot be more than 285 (was "
					+ literal + ")");
		}
		// Symbols 265..284 form groups of four with 1..5 extra bits, and the loop adds the spans
		// of the earlier groups. For 269, nExtra is 2 and length is 11 + 8 = 19, plus two bits,
		// giving 19..22. For 284, 131 + 3*32 = 227 plus five bits reaches 258.
		final int nExtra = (((literal - 265) / 4) + 1);
		int length = 11;
		for (int i = 1; i < nExtra; i++)
			length += 4 * (1 << i);
		return length
				+ bitIn.readBits(nExtra)
				+ (((literal - 265) % 4) * (1 << nExtra));
	}

	/**
	 * Gets the initial distance of a length/distance pair.
	 * 
	 * @param literal extracted from bitstream
	 */
	private static int decodeDistance (int literal, BitInputStream inputBits)
    throws InflateException, IOException {
		if (literal < 4) {
			// Symbols 0..3 give distances 1..4 with no extra bits.
			return literal + 1;
		} else if (literal > 29) {
			throw new InflateException("Distance literal cannot be more than 29 (was "
					+ literal + ")");
		}
		// Symbols come in pairs that share nExtra. For 6, nExtra is 2 and the base is 5 + 4 = 9,
		// giving 9..12. For 29, 16385 + 8192 = 24577 plus 13 bits reaches 32768.
		final int nExtra = (literal - 2) / 2;
		int distance = 5;
		for (int i = 1; i < nExtra; i++)
			distance += 2 * (1 << i);
		return distance + inputBits.readBits(nExtra)
				+ (((literal - 2) % 2) * (1 << nExtra));
	}

} // DeflateDecoder
