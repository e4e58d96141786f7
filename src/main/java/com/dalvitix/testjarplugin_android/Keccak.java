package com.dalvitix.testjarplugin_android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The Keccak sponge of FIPS 202 over the Keccak-f[1600] permutation. The state is 25 lanes of
 * 64 bits, lane (x, y) at index x + 5 * y, bytes taken little-endian into each lane.
 */
public class Keccak {

    private static final long[] ROUND_CONSTANTS = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
        0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
        0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
        0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
        0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
        0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
    };

    /** Rotation offset of lane (x, y) in the rho step, at index x + 5 * y. */
    private static final int[] ROTATIONS = {
         0,  1, 62, 28, 27,
        36, 44,  6, 55, 20,
         3, 10, 43, 25, 39,
        41, 45, 15, 21,  8,
        18,  2, 61, 56, 14
    };

    /**
     * Hashes the UTF-8 bytes of message and returns the digest as lowercase hex. The output of
     * the given parameters fits in one block of the rate, so a single squeeze suffices.
     */
    public String getHash(String message, Parameters parameters) {
        byte[] input = message.getBytes(StandardCharsets.UTF_8);
        int rateBytes = parameters.getRate() / 8;

        // Padding: the domain suffix right after the message and the final 1 bit at the end of
        // the last block; when both fall into the same byte they are combined.
        int paddedLength = (input.length / rateBytes + 1) * rateBytes;
        byte[] padded = Arrays.copyOf(input, paddedLength);
        padded[input.length] ^= (byte) parameters.getSuffix();
        padded[paddedLength - 1] ^= (byte) 0x80;

        long[] state = new long[25];
        for (int offset = 0; offset < paddedLength; offset += rateBytes) {
            for (int i = 0; i < rateBytes; i++) {
                state[i / 8] ^= (padded[offset + i] & 0xFFL) << (8 * (i % 8));
            }
            permute(state);
        }

        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < parameters.getOutputLength() / 8; i++) {
            hex.append(String.format("%02x", (state[i / 8] >>> (8 * (i % 8))) & 0xFF));
        }
        return hex.toString();
    }

    private static void permute(long[] a) {
        long[] c = new long[5];
        long[] b = new long[25];
        for (int round = 0; round < 24; round++) {
            // theta
            for (int x = 0; x < 5; x++) {
                c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    a[x + y] ^= d;
                }
            }
            // rho and pi: lane (x, y) moves to (y, 2x + 3y)
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROTATIONS[x + 5 * y]);
                }
            }
            // chi
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 25; y += 5) {
                    a[x + y] = b[x + y] ^ (~b[(x + 1) % 5 + y] & b[(x + 2) % 5 + y]);
                }
            }
            // iota
            a[0] ^= ROUND_CONSTANTS[round];
        }
    }
}
