package com.taltato.ketchum;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Range;

/**
 * Content of one layer: an image or a text, never both, plus position, brightness and marquee
 * settings.
 */
public class GlyphMatrixObject {

    public static final int TYPE_MARQUEE_NONE = 0;
    public static final int TYPE_MARQUEE_FORCE = 1;
    public static final int TYPE_MARQUEE_AUTO = 2;


    private final Bitmap imageSource;
    private final int positionX;
    private final int positionY;
    private final int orientation;
    private final int scale;
    private final int brightness;
    private final boolean reverse;
    private final String text;
    private final String textStyle;

    private int marqueeType = TYPE_MARQUEE_NONE;
    /**
     * The default range spans a full row. The constructor replaces it with the builder's range.
     */
    private Range<Integer> marqueeRange = Range.create(0, Common.getDeviceMatrixLength() - 1);

    /**
     * Fields are copied, so later builder calls don't alter an object already built.
     */
    private GlyphMatrixObject(Builder builder) {
        imageSource = builder.imageSource;
        positionX = builder.positionX;
        positionY = builder.positionY;
        orientation = builder.orientation;
        scale = builder.scale;
        brightness = builder.brightness;
        reverse = builder.reverse;
        text = builder.text;
        textStyle = builder.textStyle;

        marqueeType = builder.marqueeType;
        marqueeRange = builder.marqueeRange;
    }

    public Bitmap getImageSource() {
        return imageSource;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getScale() {
        return scale;
    }

    public int getBrightness() {
        return brightness;
    }

    public boolean getReverse() {
        return reverse;
    }

    public String getText() {
        return text;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public int getMarqueeType() {
        return marqueeType;
    }

    /**
     * Returns null unless a marquee type is set, so callers check the type before using the range.
     */
    public Range getMarqueeRange() {
        return marqueeType == TYPE_MARQUEE_NONE ? null : marqueeRange;
    }


    public static class Builder {
        private Bitmap imageSource = null;
        private int positionX = 0;
        private int positionY = 0;
        private int orientation = 0;
        private int scale = 100;
        private int brightness = 255;
        private boolean reverse = false;

        private String text = null;
        private int textPosition = 0;
        private String textStyle = null;

        private int marqueeType = TYPE_MARQUEE_NONE;
        /**
         * Range.create throws when lower exceeds upper, so this needs a matrix length of at least
         * 1.
         */
        private Range<Integer> marqueeRange = Range.create(0, Common.getDeviceMatrixLength() - 1);


        public Builder setImageSource(Bitmap bitmap) {
            this.imageSource = bitmap;

            return this;
        }

        /**
         * Clears any marquee type set earlier but leaves the range as it was.
         */
        public Builder setText(String text) {
            this.text = text;
            this.marqueeType = TYPE_MARQUEE_NONE;

            return this;
        }

        /**
         * Keeps the previous range, which is the full row by default.
         */
        public Builder setText(String text, int marqueeType) {
            this.text = text;
            this.marqueeType = marqueeType;

            return this;
        }

        public Builder setText(String text, int marqueeType, Range<Integer> range) {
            this.text = text;
            this.marqueeType = marqueeType;
            this.marqueeRange = range;

            return this;
        }

        public Builder setTextStyle(String style) {
            this.textStyle = style;

            return this;
        }

        public Builder setPosition(int offsetX, int offsetY) {
            this.positionX = offsetX;
            this.positionY = offsetY;

            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;

            return this;
        }

        public Builder setScale(int scale) {
            this.scale = scale;

            return this;
        }

        public Builder setBrightness(int brightness) {
            this.brightness = brightness;

            return this;
        }

        public Builder setReverse(boolean reverse) {
            this.reverse = reverse;

            return this;
        }


        private void reset() {
            imageSource = null;
            positionX = 0;
            positionY = 0;
            orientation = 0;
            scale = 100;
            brightness = 255;
            reverse = false;
        }


        /**
         * Logs and returns null when both text and image are set, so callers must check. Text
         * alone, an image alone, or neither passes.
         */
        public GlyphMatrixObject build() {
            GlyphMatrixObject obj = new GlyphMatrixObject(this);

            if (obj.getText() == null || obj.getImageSource() == null) {
                return obj;
            } else {
                Log.e("GlyphMatrixObject", "Can't set text and image together");
                return null;
            }
        }
    }

}
