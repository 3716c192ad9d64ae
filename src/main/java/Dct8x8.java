/**
 * Transforms one 8x8 block of 64 ints, stored row by row, between samples and DCT coefficients in
 * place, using only integer arithmetic. forwardDct subtracts 128 from each sample, then runs a
 * butterfly pass over each row and then over each column. inverseDct runs matching passes in the
 * same row-then-column order, adds 128 back and clamps to 0..255. Both directions use the same
 * fixed-point multipliers, and roundShift drops their fractional bits after each pass. For
 * example, a flat block of 136 goes forward to a DC value of 64 with every other coefficient 0,
 * and inverseDct turns that back into 136 everywhere.
 */
public final class Dct8x8 {

    /**
     * rowOffsets[k] is 8*k, so block[i + rowOffsets[k]] is column i of row k in the column passes.
     */
    private static final int[] rowOffsets = new int[0x08];
    static {
        int r = 0;
        for (int i = 0; i < 8; i++) {
            rowOffsets[i] = r;
            r += 8;
        }
    }

    private static final double SQRT2 = Math.sqrt(2.0);

    /**
     * Divides by 2^n, rounding to nearest with halves rounding up: roundShift(5, 1) is 3 and
     * roundShift(-5, 1) is -2, because >> floors negative values. n must be at least 1; callers
     * pass 5, 11 or 18.
     */
    private static final int roundShift(int x, int n) {
        return ((x + (1 << (n - 1))) >> n);
    }
    
    /**
     * Expects at least 64 samples in row-major order and leaves the DC coefficient at index 0.
     */
    public static void forwardDct(int[] block) {
        // step 0: level shift
        final int shift = 128;
        // Loops over the whole array, not just 64 entries, so samples centred on 128 become signed
        // values around 0.
        for (int i = 0; i < block.length; i++) {
            block[i] = block[i] - shift;
        }

        // rows
        for (int i = 0; i < 64; i += 8) {
            // Pairs mirrored samples (0 with 7, 1 with 6, and so on): the sums feed the even
            // outputs and the differences feed the odd outputs.
            int tmp0 = block[i] + block[i + 7];
            int tmp7 = block[i] - block[i + 7];
            int tmp1 = block[i + 1] + block[i + 6];
            int tmp6 = block[i + 1] - block[i + 6];
            int tmp2 = block[i + 2] + block[i + 5];
            int tmp5 = block[i + 2] - block[i + 5];
            int tmp3 = block[i + 3] + block[i + 4];
            int tmp4 = block[i + 3] - block[i + 4];

            // Even part
            int tmp10 = tmp0 + tmp3;
            int tmp13 = tmp0 - tmp3;
            int tmp11 = tmp1 + tmp2;
            int tmp12 = tmp1 - tmp2;

            // The multipliers carry 13 fractional bits (matching the << 13 in inverseDct), so a
            // shift by 11 leaves a factor of 4. Outputs 0 and 4 have no multiplier, so << 2 gives
            // them that same factor.
            block[i] = (tmp10 + tmp11) << 2;
            block[i + 4] = (tmp10 - tmp11) << 2;

            int z = (tmp12 + tmp13) * 4433;
            block[i + 2] = roundShift(z + tmp13 * 6270, 11);
            block[i + 6] = roundShift(z + tmp12 * -15137, 11);

            // Odd part
            int z1 = tmp4 + tmp7;
            int z2 = tmp5 + tmp6;
            int z3 = tmp4 + tmp6;
            int z4 = tmp5 + tmp7;
            int z5 = (z3 + z4) * 9633;

            tmp4 *= 2446;
            tmp5 *= 16819;
            tmp6 *= 25172;
            tmp7 *= 12299;

            z1 *= -7373;
            z2 *= -20995;
            z3 *= -16069;
            z4 *= -3196;

            z3 += z5;
            z4 += z5;

            // Odd outputs go to indexes 7, 5, 3 and 1, each with the same factor of 4 as the even
            // outputs.
            block[i + 7] = roundShift(tmp4 + z1 + z3, 11);
            block[i + 5] = roundShift(tmp5 + z2 + z4, 11);
            block[i + 3] = roundShift(tmp6 + z2 + z3, 11);
            block[i + 1] = roundShift(tmp7 + z1 + z4, 11);
        }

        // columns
        for (int i = 0; i < 8; i++) {
            int tmp0 = block[i] + block[i + rowOffsets[7]];
            int tmp7 = block[i] - block[i + rowOffsets[7]];
            int tmp1 = block[i + rowOffsets[1]] + block[i + rowOffsets[6]];
            int tmp6 = block[i + rowOffsets[1]] - block[i + rowOffsets[6]];
            int tmp2 = block[i + rowOffsets[2]] + block[i + rowOffsets[5]];
            int tmp5 = block[i + rowOffsets[2]] - block[i + rowOffsets[5]];
            int tmp3 = block[i + rowOffsets[3]] + block[i + rowOffsets[4]];
            int tmp4 = block[i + rowOffsets[3]] - block[i + rowOffsets[4]];

            // Even part
            int tmp10 = tmp0 + tmp3;
            int tmp13 = tmp0 - tmp3;
            int tmp11 = tmp1 + tmp2;
            int tmp12 = tmp1 - tmp2;

            // Shifting by 5 removes the row pass's factor of 4 and divides by 8 more. In the
            // flat-136 example each row holds 256 at column 0, so the column sum is 2048 and (2048
            // + 16) >> 5 = 64.
            block[i] = roundShift(tmp10 + tmp11, 5);
            block[i + rowOffsets[4]] = roundShift(tmp10 - tmp11, 5);

            int z = (tmp12 + tmp13) * 4433;
            // Multiplied terms carry 13 extra fractional bits, hence 18 = 13 + 5.
            block[i + rowOffsets[2]] = roundShift(z + tmp13 * 6270, 18);
            block[i + rowOffsets[6]] = roundShift(z + tmp12 * -15137, 18);

            // Odd part
            int z1 = tmp4 + tmp7;
            int z2 = tmp5 + tmp6;
            int z3 = tmp4 + tmp6;
            int z4 = tmp5 + tmp7;
            int z5 = (z3 + z4) * 9633;

            tmp4 *= 2446;
            tmp5 *= 16819;
            tmp6 *= 25172;
            tmp7 *= 12299;

            z1 *= -7373;
            z2 *= -20995;
            z3 *= -16069;
            z4 *= -3196;

            z3 += z5;
            z4 += z5;

            block[i + rowOffsets[7]] = roundShift(tmp4 + z1 + z3, 18);
            block[i + rowOffsets[5]] = roundShift(tmp5 + z2 + z4, 18);
            block[i + rowOffsets[3]] = roundShift(tmp6 + z2 + z3, 18);
            block[i + rowOffsets[1]] = roundShift(tmp7 + z1 + z4, 18);
        }
    }

    /**
     * Takes 64 coefficients in forwardDct's layout and overwrites them with samples clamped to
     * 0..255.
     */
    public static void inverseDct(int[] block) {
        // rows
        for (int i = 0; i < 8; i++) {
            // When a row's seven AC terms are all 0, the full pass would give (dc << 13) rounded
            // by 11, which is exactly dc << 2 in every slot. The shortcut writes that value
            // directly, so an all-zero row stays zero.
            if ((block[i * 8 +1] | block[i * 8 + 2] | block[i * 8 + 3] | block[i * 8 + 4] | block[i * 8 + 5] | block[i * 8 + 6]
                | block[i * 8 + 7]) == 0) {
                // only the DC coefficient is set
                int dc = block[i * 8] << 2;
                block[i * 8] = dc;
                block[i * 8 + 1] = dc;
                block[i * 8 + 2] = dc;
                block[i * 8 + 3] = dc;
                block[i * 8 + 4] = dc;
                block[i * 8 + 5] = dc;
                block[i * 8 + 6] = dc;
                block[i * 8 + 7] = dc;
                continue;
            }

            // Even part
            int z = (block[i * 8 + 2] + block[i * 8 + 6]) * 4433;

            int tmp2 = (block[i * 8 + 6] * (-15137)) + z; 
            int tmp3 = (z + block[i * 8 + 2] * 6270);

            // The DC and index-4 terms are shifted left by 13 so they match the scale of the
            // multiplied terms they are combined with.
            int tmp0 = (block[i * 8] + block[i * 8 + 4]) << 13;
            int tmp1 = (block[i * 8] - block[i * 8 + 4]) << 13;

            int tmp10 = tmp0 + tmp3;
            int tmp13 = tmp0 - tmp3;
            int tmp11 = tmp1 + tmp2;
            int tmp12 = tmp1 - tmp2;

            // Odd part
            tmp0 = block[i * 8 + 7];
            tmp1 = block[i * 8 + 5];
            tmp2 = block[i * 8 + 3];
            tmp3 = block[i * 8 + 1];

            z = tmp0 + tmp3;
            int z2 = tmp1 + tmp2;
            int z3 = tmp0 + tmp2;
            int z4 = tmp1 + tmp3;
            int z5 = (z3 + z4) * 9633;

            tmp0 *= 2446;
            tmp1 *= 16819;
            tmp2 *= 25172;
            tmp3 *= 12299;

            z *= -7373;
            z2 *= -20995;
            z3 *= -16069;
            z4 *= -3196;

            z3 += z5;
            z4 += z5;

            tmp0 += z + z3;
            tmp1 += z2 + z4;
            tmp2 += z2 + z3;
            tmp3 += z + z4;

            // Each output pair is an even sum plus and minus an odd sum; shifting by 11 leaves the
            // factor of 4 that the dc << 2 shortcut also produces.
            block[i * 8] = roundShift(tmp10 + tmp3, 11);
            block[i * 8 + 7] = roundShift(tmp10 - tmp3, 11);
            block[i * 8 + 1] = roundShift(tmp11 + tmp2, 11);
            block[i * 8 + 6] = roundShift(tmp11 - tmp2, 11);
            block[i * 8 + 2] = roundShift(tmp12 + tmp1, 11);
            block[i * 8 + 5] = roundShift(tmp12 - tmp1, 11);
            block[i * 8 + 3] = roundShift(tmp13 + tmp0, 11);
            block[i * 8 + 4] = roundShift(tmp13 - tmp0, 11);
        }

        // columns
        for (int p = 0; p < 8; p++) {
            // Even part
            int z = (block[p + rowOffsets[2]] + block[p + rowOffsets[6]]) * 4433;

            final int tmp2 = (block[p + rowOffsets[6]] * (-15137)) + z; 
            final int tmp3 = (z + block[p + rowOffsets[2]] * 6270);

            final int tmp0 = (block[p] + block[p + rowOffsets[4]]) << 13;
            final int tmp1 = (block[p] - block[p + rowOffsets[4]]) << 13;

            int tmp10 = tmp0 + tmp3;
            int tmp13 = tmp0 - tmp3;
            int tmp11 = tmp1 + tmp2;
            int tmp12 = tmp1 - tmp2;

            // Odd part
            int tmp0_ = block[p + rowOffsets[7]];
            int tmp1_ = block[p + rowOffsets[5]];
            int tmp2_ = block[p + rowOffsets[3]];
            int tmp3_ = block[p + rowOffsets[1]];

            z = tmp0_ + tmp3_;
            int z2 = tmp1_ + tmp2_;
            int z3 = tmp0_ + tmp2_;
            int z4 = tmp1_ + tmp3_;
            int z5 = (z3 + z4) * 9633;

            tmp0_ *= 2446;
            tmp1_ *= 16819;
            tmp2_ *= 25172;
            tmp3_ *= 12299;

            z *= -7373;
            z2 *= -20995;
            z3 *= -16069;
            z4 *= -3196;

            z3 += z5;
            z4 += z5;

            tmp0_ += z + z3;
            tmp1_ += z2 + z4;
            tmp2_ += z2 + z3;
            tmp3_ += z + z4;

            // Final output stage: undo the level shift and clamp to 0..255
            block[p] = clamp(roundShift(tmp10 + tmp3_, 18) + 128);
            block[p + rowOffsets[7]] = clamp(roundShift(tmp10 - tmp3_, 18) + 128);
            block[p + rowOffsets[1]] = clamp(roundShift(tmp11 + tmp2_, 18) + 128);
            block[p + rowOffsets[6]] = clamp(roundShift(tmp11 - tmp2_, 18) + 128);
            block[p + rowOffsets[2]] = clamp(roundShift(tmp12 + tmp1_, 18) + 128);
            block[p + rowOffsets[5]] = clamp(roundShift(tmp12 - tmp1_, 18) + 128);
            block[p + rowOffsets[3]] = clamp(roundShift(tmp13 + tmp0_, 18) + 128);
            block[p + rowOffsets[4]] = clamp(roundShift(tmp13 - tmp0_, 18) + 128);
            
        }
    }

    /**
     * Pins values pushed out of range by rounding or altered coefficients: -3 becomes 0 and 260
     * becomes 255.
     */
    private static int clamp(int value) {
        if (value < 0) return 0;
        if (value > 255) return 255;
        return value;
    }

    private Dct8x8() {}
}
