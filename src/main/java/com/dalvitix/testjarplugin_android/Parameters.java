package com.dalvitix.testjarplugin_android;

/**
 * Sponge settings of a SHA-3 function: the rate and output length in bits, and the domain suffix
 * that padding puts after the message.
 */
public enum Parameters {

    SHA3_512(576, 512, 0x06);

    private final int rate;
    private final int outputLength;
    private final int suffix;

    Parameters(int rate, int outputLength, int suffix) {
        this.rate = rate;
        this.outputLength = outputLength;
        this.suffix = suffix;
    }

    public int getRate() {
        return rate;
    }

    public int getOutputLength() {
        return outputLength;
    }

    public int getSuffix() {
        return suffix;
    }
}
