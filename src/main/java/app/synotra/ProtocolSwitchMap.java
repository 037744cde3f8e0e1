/*
 * Maps each okhttp Protocol ordinal to a fixed case number from 1 to 6, filled once in the static
 * initializer; e.g. HTTP_2 maps to 3, and slots for any other constant stay 0.
 */
package app.synotra;

import okhttp3.Protocol;

/**
 * Switch table from okhttp {@link Protocol} values to case indexes.
 */
public abstract class ProtocolSwitchMap {
    public static final int[] $SwitchMap$okhttp3$Protocol;

    static {
        int[] is = new int[Protocol.values().length];
        // Each assignment sits in its own try, so a constant missing at run time
        // (NoSuchFieldError) only leaves its own slot at 0 while the others are still filled.
        try {
            is[Protocol.HTTP_1_0.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[Protocol.HTTP_1_1.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[Protocol.HTTP_2.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[Protocol.QUIC.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[Protocol.SPDY_3.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[Protocol.H2_PRIOR_KNOWLEDGE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$okhttp3$Protocol = is;
    }
}
