/*
 * Compresses a stream into DEFLATE blocks that all use dynamic Huffman codes. deflate pulls
 * literal and match tokens from a TokenReader and counts each literal/length and distance code. It
 * hands each batch to writeBlock, which emits the header, the code-length table and the coded
 * tokens through a BitOutputStream. The frequency arrays are never reset, so each block's codes
 * come from the counts of that block and all earlier blocks. At the reader's end token, the last
 * batch becomes the final block, the stream is closed and the reader's checksum is kept for
 * getLastChecksum.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DeflateEncoder {
    /**
     * Shared by all calls: -1 until a deflate call reaches its end token, then the checksum from
     * the latest such call.
     */
    private static long lastChecksum = -1;

    private DeflateEncoder() {
    }

    public static long deflate(InputStream in, OutputStream out, int level,
            int winlen, ProgressListener progress) throws IOException {
        BitOutputStream bitOut = new BitOutputStream(out);
        TokenReader t = new TokenReader(in);
        Token tok = null;
        Token[] inTokens = null;
        int[] literalFreqs;
        literalFreqs = new int[286];
        // writeBlock always ends with symbol 256, so it is counted once up front.
        literalFreqs[256] = 1; // End of block
        int[] distFreqs = new int[30];
        final int blockCapacity = 32 * 1024;
        // Must stay a power of two, because count & (page - 1) is 0 only at multiples of 4096.
        int page = 0x1000;
        int count;
        int distCount = 0;
        while (true) {
            count = 0;
            distCount = 0;
            inTokens = new Token[blockCapacity];

            while (count < blockCapacity) {
                tok = t.next();
                if (tok == null) {
                    // A null token adds nothing; the reader is asked again.
                    continue;
                }
                // The end token writes whatever is batched, possibly nothing, as the final block.
                if (tok.isEnd) {
                    final int btype = 2;
                    final boolean bfinal = true;
                    writeBlock(bitOut, inTokens, count, null, literalFreqs,
                            distFreqs, btype, bfinal);
                    bitOut.close();
                    lastChecksum = t.getChecksum();
                    return t.getPosition();
                }
                inTokens[count] = tok;
                ++count;
                // A literal counts under its own value; a match counts its length code and its
                // distance code in the two separate tables.
                if (tok instanceof LiteralToken) {
                    literalFreqs[((LiteralToken) tok).value]++;
                } else {
                    LzMatchCode m = (LzMatchCode) tok;
                    literalFreqs[m.lengthCode]++;
                    distFreqs[m.distCode]++;
                    distCount++;
                }

                // close the block on a page boundary when matches are scarce
                if ((count & (page - 1)) == 0 && distCount < count / 2) {
                    break;
                }
            }
            final int btype = 2;
            final boolean bfinal = false;
            writeBlock(bitOut, inTokens, count, null, literalFreqs, distFreqs,
                    btype, bfinal);
        }
    }
    
    /**
     * Writes one dynamic-Huffman block: the header bits, HLIT, HDIST and HCLEN, the code-length
     * code, the run-length coded lengths, every token, and finally end-of-block.
     */
    private static void writeBlock(BitOutputStream bitOut, Token[] tokens, int count,
            byte[] data, int[] literalFreqs, int[] distFreqs, int btype, boolean bfinal) {
        // BFINAL comes first, then BTYPE 2 in two bits.
        bitOut.writeBits(bfinal ? 1 : 0, 1);
        bitOut.writeBits(2, 2);

        HuffmanCode litLenCode = HuffmanCode
                .buildLengths(literalFreqs, 15);
        HuffmanCode distCode = HuffmanCode.buildLengths(distFreqs, 15);

        byte[] litLenCodeLens = litLenCode.codeLengths;
        byte[] distCodeLens = distCode.codeLengths;

        int hlit;
        // Trims trailing unused symbols; for example, a last used symbol of 270 gives hlit 14, and
        // hlit + 257 = 271 lengths are sent.
        for (hlit = litLenCodeLens.length - 1; litLenCodeLens[hlit] == 0; hlit--) {
        }
        hlit -= 256;
        
        int hdist;
        // hdist is the index of the last used distance code, so a last used code of 9 sends 10
        // lengths.
        for (hdist = distCodeLens.length - 1; distCodeLens[hdist] == 0; hdist--) {
        }
       
        // Both tables are joined into one sequence, so runs may cross from literal/length lengths
        // into distance lengths.
        byte[] combinedCodeLens = new byte[hlit + 257 + hdist + 1];
        System.arraycopy(litLenCodeLens, 0, combinedCodeLens, 0, hlit + 257);
        System.arraycopy(distCodeLens, 0, combinedCodeLens, hlit + 257, hdist + 1);

        // run-length encode the code lengths (symbols 16, 17 and 18)
        CodeLengthSymbol[] symbols = new CodeLengthSymbol[combinedCodeLens.length];
        int symCount = 0;
        byte prevLen = -1;
        int repeatCount = 0;
        int zeroCount = 0;
        // repeatCount counts copies of prevLen after an explicitly written length (symbol 16, 3..6
        // copies). zeroCount counts pending zeros (17 for 3..10, 18 for 11..138). A run is flushed
        // at its cap, on a change of value or at the last entry, and runs shorter than 3 are
        // written as plain lengths. For example, 5,5,5,5,0,0,0,7 becomes 5, 16x3, 17x3, 7.
        for (int i = 0; i < combinedCodeLens.length; i++) {
            byte len = combinedCodeLens[i];
            if (repeatCount > 0) {
                if (i != combinedCodeLens.length - 1 && len == prevLen && repeatCount != 6) {
                    repeatCount++;
                } else if (len == prevLen && repeatCount != 6) {
                    if (++repeatCount >= 3) {
                        symbols[symCount++] = new CodeLengthSymbol(16, repeatCount);
                    } else {
                        for (int j = 0; j < repeatCount; j++) {
                            symbols[symCount++] = new CodeLengthSymbol(len, 0);
                        }
                    }
                    repeatCount = 0;
                } else {
                    // A run broken by a new value or by the 6-copy cap is flushed. The new value
                    // then starts a zero run or is written explicitly, which lets equal values
                    // after it open a fresh repeat run.
                    if (repeatCount >= 3) {
                        symbols[symCount++] = new CodeLengthSymbol(16, repeatCount);
                    } else {
                        for (int j = 0; j < repeatCount; j++) {
                            symbols[symCount++] = new CodeLengthSymbol(prevLen, 0);
                        }
                    }
                    if (len == 0) {
                        zeroCount++;
                    } else {
                        symbols[symCount++] = new CodeLengthSymbol(len, 0);
                    }
                    repeatCount = 0;
                }
            } else if (zeroCount > 0) {
                if (i != combinedCodeLens.length - 1 && len == 0 && zeroCount != 138) {
                    zeroCount++;
                } else if (len == 0 && zeroCount != 138) {
                    if (++zeroCount >= 3) {
                        symbols[symCount++] = runLengthSymbol(zeroCount);
                    } else {
                        for (int j = 0; j < zeroCount; j++) {
                            symbols[symCount++] = new CodeLengthSymbol(0, 0);
                        }
                    }
                    zeroCount = 1;
                } else {
                    // A run broken by a non-zero value or by the 138 cap is flushed; a zero
                    // arriving at the cap starts a new run.
                    if (zeroCount >= 3) {
                        symbols[symCount++] = runLengthSymbol(zeroCount);
                    } else {
                        for (int j = 0; j < zeroCount; j++) {
                            symbols[symCount++] = new CodeLengthSymbol(0, 0);
                        }
                    }
                    zeroCount = 0;
                    if (len == 0) {
                        zeroCount++;
                    } else {
                        symbols[symCount++] = new CodeLengthSymbol(len, 0);
                    }
                }
            } else if (i == combinedCodeLens.length - 1) {
                // With no run pending, the last entry is written as it stands.
                symbols[symCount++] = new CodeLengthSymbol(len, 0);
            } else if (len == 0) {
                zeroCount++;
            } else if (len == prevLen) {
                // The previous equal length was already written explicitly, so this opens a repeat
                // run.
                repeatCount++;
            } else {
                symbols[symCount++] = new CodeLengthSymbol(len, 0);
            }
            prevLen = len;
        }
        CodeLengthSymbol[] codeLenSymbols = new CodeLengthSymbol[symCount];
        System.arraycopy(symbols, 0, codeLenSymbols, 0, symCount);
                                                                    
        // Code-length alphabet: 0..15 are plain lengths and 16..18 are run symbols. It is limited
        // to 7 bits because each of its lengths is sent in 3 bits.
        int[] codeLenFreqs = new int[19];
        for (int i = 0; i < codeLenSymbols.length; i++) {
            codeLenFreqs[codeLenSymbols[i].symbol]++;
        }
        HuffmanCode codeLenCode = HuffmanCode.buildLengths(codeLenFreqs, 7);

        byte[] codeLens = codeLenCode.codeLengths;
        byte[] orderedCodeLens = new byte[codeLens.length];
        int hclen = 0;
        // hclen ends after the last non-zero length in the reordered list, so trailing zeros are
        // not sent.
        for (int i = 0; i < orderedCodeLens.length; i++) {
            orderedCodeLens[i] = codeLens[DeflateDecoder.CODE_LENGTH_ORDER[i]];
            if (orderedCodeLens[i] != 0) {
                hclen = i + 1;
            }
        }

        // HLIT and HDIST take 5 bits each; HCLEN is sent as hclen - 4 in 4 bits.
        bitOut.writeBits(hlit, 5);
        bitOut.writeBits(hdist, 5);
        bitOut.writeBits(hclen - 4, 4);

        for (int i = 0; i < hclen; i++) {
            bitOut.writeBits(orderedCodeLens[i], 3);
        }
        for (int i = 0; i < codeLenSymbols.length; i++) {
            CodeLengthSymbol sym = codeLenSymbols[i];

            bitOut.writeCode(codeLenCode.codes[sym.symbol]);
            // Extra bits: 16 stores repeat - 3 in 2 bits, 17 stores repeat - 3 in 3 bits, and 18
            // stores repeat - 11 in 7 bits.
            switch (sym.symbol) {
                case 16:
                    bitOut.writeBits(sym.repeat - 3, 2);
                    break;
                case 17:
                    bitOut.writeBits(sym.repeat - 3, 3);
                    break;
                case 18:
                    bitOut.writeBits(sym.repeat - 11, 7);
                    break;
            }
        }

        // A match writes its length code and extra bits, then its distance code and extra bits.
        for (int i = 0; i < count; i++) {
            Token tok = tokens[i];
            int sym;
            if (tok instanceof LiteralToken) {
                sym = ((LiteralToken) tok).value;
                bitOut.writeCode(litLenCode.codes[sym]);
            } else {
                LzMatchCode m = (LzMatchCode) tok;
                sym = m.lengthCode;
                bitOut.writeCode(litLenCode.codes[sym]);
                bitOut.writeBits(m.lengthExtra, m.lengthExtraBits);
                sym = m.distCode;
                bitOut.writeCode(distCode.codes[sym]);
                bitOut.writeBits(m.distExtra, m.distExtraBits);
            }
        }
        // end of block
        bitOut.writeCode(litLenCode.codes[256]);
        System.gc();
    }

    // ---- Assistant functions ----

    private static CodeLengthSymbol runLengthSymbol(int runLen) {
        // Callers pass runs of at least 3 zeros: 3..10 maps to 17 and 11..138 maps to 18.
        int sym = (runLen <= 10) ? 17 : 18;
        return new CodeLengthSymbol(sym, runLen);
    }

    public static long getLastChecksum() {
        return lastChecksum;
    }
}
