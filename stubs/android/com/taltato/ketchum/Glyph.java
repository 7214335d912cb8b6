// Stand-in for the light-strip device SDK's Glyph (the device can't be had): the device codes and
// the light numbers of the 22111 layout, only those the app calls. Lights are numbered in order,
// channel by channel (A, B, C, D, E), so GlyphFrame can find a channel's lights.
package com.taltato.ketchum;

public class Glyph {
    public static final String DEVICE_20111 = "20111";
    public static final String DEVICE_22111 = "22111";
    public static final String DEVICE_22111I = "22111I";
    public static final String DEVICE_23111 = "23111";
    public static final String DEVICE_23113 = "23113";
    public static final String DEVICE_24111 = "24111";
    public static final String DEVICE_25111 = "25111";

    public static class Code_22111 {
        public static final int A1 = 0;
        public static final int A2 = 1;
        public static final int B1 = 2;
        public static final int C1_1 = 3;
        public static final int C1_2 = 4;
        public static final int C1_3 = 5;
        public static final int C1_4 = 6;
        public static final int C1_5 = 7;
        public static final int C1_6 = 8;
        public static final int C1_7 = 9;
        public static final int C1_8 = 10;
        public static final int C1_9 = 11;
        public static final int C1_10 = 12;
        public static final int C1_11 = 13;
        public static final int C1_12 = 14;
        public static final int C1_13 = 15;
        public static final int C1_14 = 16;
        public static final int C1_15 = 17;
        public static final int C1_16 = 18;
        public static final int C2 = 19;
        public static final int C3 = 20;
        public static final int C4 = 21;
        public static final int C5 = 22;
        public static final int C6 = 23;
        public static final int D1_1 = 24;
        public static final int D1_2 = 25;
        public static final int D1_3 = 26;
        public static final int D1_4 = 27;
        public static final int D1_5 = 28;
        public static final int D1_6 = 29;
        public static final int D1_7 = 30;
        public static final int D1_8 = 31;
        public static final int E1 = 32;
    }
}
