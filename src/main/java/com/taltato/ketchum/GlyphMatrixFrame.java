package com.taltato.ketchum;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * Stacks up to three layers (top, mid, low) into one square frame. Each layer comes either from a
 * raw pixel array or from a GlyphMatrixObject.
 */
public class GlyphMatrixFrame {

    protected GlyphMatrixObject mTopObj = null;
    protected GlyphMatrixObject mMidObj = null;
    protected GlyphMatrixObject mLowObj = null;

    protected int[] mTopArray = null;
    protected int[] mMidArray = null;
    protected int[] mLowArray = null;

    protected Context mContext = null;


    protected GlyphMatrixFrame(Builder builder, Context ctx) {
        mTopObj = builder.topObj;
        mMidObj = builder.midObj;
        mLowObj = builder.lowObj;

        mTopArray = builder.topArray;
        mMidArray = builder.midArray;
        mLowArray = builder.lowArray;

        mContext = ctx;
    }


    /**
     * Builds new length*length arrays on every call. A layer with neither an array nor an object
     * stays all zero, so it covers nothing beneath it.
     */
    public int[] render() {
        int length = Common.getDeviceMatrixLength();

        int[] topFrameData = new int[length * length];
        int[] midFrameData = new int[length * length];
        int[] lowFrameData = new int[length * length];

        // Determine whether to use the array or render the object
        if (mTopArray != null) {
            // A supplied array is used as is and wins over any object on the same layer. Its
            // length must equal length*length, or combineArrays throws.
            topFrameData = mTopArray;
        } else if (mTopObj != null && mTopObj.getText() == null) {
            // An object without text is drawn as an image, even if its image is null.
            topFrameData = GlyphMatrixUtils.convertToGlyphMatrix(
                    mTopObj.getImageSource(),
                    mTopObj.getScale(),
                    mTopObj.getOrientation(),
                    mTopObj.getBrightness(),
                    mTopObj.getPositionX(),
                    mTopObj.getPositionY(),
                    mTopObj.getReverse(),
                    false
            );
        } else if (mTopObj != null) {
            // renderText can be overridden. The marquee subclass shifts scrolling text here.
            topFrameData = renderText(mTopObj);
        }

        if (mMidArray != null) {
            midFrameData = mMidArray;
        } else if (mMidObj != null && mMidObj.getText() == null) {
            midFrameData = GlyphMatrixUtils.convertToGlyphMatrix(
                    mMidObj.getImageSource(),
                    mMidObj.getScale(),
                    mMidObj.getOrientation(),
                    mMidObj.getBrightness(),
                    mMidObj.getPositionX(),
                    mMidObj.getPositionY(),
                    mMidObj.getReverse(),
                    false
            );
        } else if (mMidObj != null) {
            midFrameData = renderText(mMidObj);
        }

        if (mLowArray != null) {
            lowFrameData = mLowArray;
        } else if (mLowObj != null && mLowObj.getText() == null) {
            lowFrameData = GlyphMatrixUtils.convertToGlyphMatrix(
                    mLowObj.getImageSource(),
                    mLowObj.getScale(),
                    mLowObj.getOrientation(),
                    mLowObj.getBrightness(),
                    mLowObj.getPositionX(),
                    mLowObj.getPositionY(),
                    mLowObj.getReverse(),
                    false
            );
        } else if (mLowObj != null) {
            lowFrameData = renderText(mLowObj);
        }

        // Top is passed first, so it has priority: a non-zero top pixel covers mid and low.
        return combineArrays(topFrameData, midFrameData, lowFrameData);
    }


    /**
     * Takes, at each index, the first non-zero value in argument order, and zero counts as empty.
     * For example, 0, 5, 9 gives 5, and all zeros give 0.
     */
    private int[] combineArrays(int[] top, int[] mid, int[] low) {
        // Arrays of different sizes would misalign pixels, so they are refused.
        if (top.length != mid.length || mid.length != low.length) {
            throw new IllegalArgumentException("All arrays length must be equal");
        }

        // A new array keeps the layer arrays, including caller-supplied ones, from being written.
        int[] result = new int[top.length];

        for (int i = 0; i < result.length; i++) {
            if (top[i] != 0) {
                result[i] = top[i];
            } else if (mid[i] != 0) {
                result[i] = mid[i];
            } else {
                result[i] = low[i];
            }
        }

        return result;
    }


    /**
     * Text layers use only position and brightness. Scale, orientation and reverse are ignored
     * here.
     */
    protected int[] renderText(GlyphMatrixObject obj) {
        List<GlyphMatrixUtils.LetterMatrix> letterConfigs = GlyphMatrixUtils.getLetterConfigs(obj.getText() , mContext, obj.getTextStyle());

        return GlyphMatrixUtils.convertToGlyphMatrix(letterConfigs, obj.getPositionX(), obj.getPositionY(), false, obj.getBrightness());
    }


    /**
     * Arrays are stored by reference, not copied, so later changes to them show up in the next
     * render.
     */
    public static class Builder {
        private GlyphMatrixObject topObj = null;
        private GlyphMatrixObject midObj = null;
        private GlyphMatrixObject lowObj = null;

        private int[] topArray = null;      // NOTE: If specified this, the object parameter will be ignored.
        private int[] midArray = null;      // NOTE: If specified this, the object parameter will be ignored.
        private int[] lowArray = null;      // NOTE: If specified this, the object parameter will be ignored.


        public Builder addTop(GlyphMatrixObject obj) {
            this.topObj = obj;

            return this;
        }

        public Builder addTop(int[] matrixArray) {
            this.topArray = matrixArray;

            return this;
        }

        public Builder addMid(GlyphMatrixObject obj) {
            this.midObj = obj;

            return this;
        }

        public Builder addMid(int[] matrixArray) {
            this.midArray = matrixArray;

            return this;
        }

        public Builder addLow(GlyphMatrixObject obj) {
            this.lowObj = obj;

            return this;
        }

        public Builder addLow(int[] matrixArray) {
            this.lowArray = matrixArray;

            return this;
        }


        /**
         * The context is passed on when letters for text layers are looked up.
         */
        public GlyphMatrixFrame build(Context ctx) {
            return new GlyphMatrixFrame(this, ctx);
        }

        public GlyphMatrixFrameWithMarquee buildWithMarquee(Context ctx, Handler handler, int duration, int step, GlyphMatrixFrameWithMarquee.OnDataUpdateListener listener) {
            return new GlyphMatrixFrameWithMarquee(this, ctx, handler, duration, step, listener);
        }
    }

}
