// Stand-in for the light-strip device SDK's GlyphFrame (the device can't be had): one brightness
// per light of the Glyph.Code_22111 numbering, plus the animation timing. A whole channel lights
// all its lights at CHANNEL_BRIGHTNESS.
package com.taltato.ketchum;

import java.util.Arrays;

public class GlyphFrame {
    public static final int LIGHT_COUNT = Glyph.Code_22111.E1 + 1;
    private static final int CHANNEL_BRIGHTNESS = 4000;

    private final int[] lights;
    private final int period;
    private final int cycles;
    private final int interval;

    private GlyphFrame(Builder builder) {
        lights = builder.lights.clone();
        period = builder.period;
        cycles = builder.cycles;
        interval = builder.interval;
    }

    /**
     * A copy of the brightness of each light, indexed by the Glyph.Code_22111 numbers; 0 is off.
     */
    public int[] getLights() {
        return lights.clone();
    }

    @Override
    public String toString() {
        return "lights=" + Arrays.toString(lights) + " period=" + period + " cycles=" + cycles + " interval=" + interval;
    }

    public static class Builder {
        private final int[] lights = new int[LIGHT_COUNT];
        private int period;
        private int cycles;
        private int interval;

        /**
         * A later call for the same light replaces its brightness.
         */
        public Builder buildChannel(int light, int brightness) {
            lights[light] = brightness;
            return this;
        }

        public Builder buildChannelA() {
            return lightRange(Glyph.Code_22111.A1, Glyph.Code_22111.A2);
        }

        public Builder buildChannelB() {
            return lightRange(Glyph.Code_22111.B1, Glyph.Code_22111.B1);
        }

        public Builder buildChannelC() {
            return lightRange(Glyph.Code_22111.C1_1, Glyph.Code_22111.C6);
        }

        public Builder buildChannelD() {
            return lightRange(Glyph.Code_22111.D1_1, Glyph.Code_22111.D1_8);
        }

        public Builder buildChannelE() {
            return lightRange(Glyph.Code_22111.E1, Glyph.Code_22111.E1);
        }

        public Builder buildPeriod(int period) {
            this.period = period;
            return this;
        }

        public Builder buildCycles(int cycles) {
            this.cycles = cycles;
            return this;
        }

        public Builder buildInterval(int interval) {
            this.interval = interval;
            return this;
        }

        public GlyphFrame build() {
            return new GlyphFrame(this);
        }

        private Builder lightRange(int first, int last) {
            Arrays.fill(lights, first, last + 1, CHANNEL_BRIGHTNESS);
            return this;
        }
    }
}
