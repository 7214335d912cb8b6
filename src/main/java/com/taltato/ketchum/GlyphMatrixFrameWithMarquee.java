package com.taltato.ketchum;

import android.content.Context;
import android.os.Handler;
import android.util.Range;

import java.util.List;

/**
 * A frame whose text layers can scroll. It is re-rendered on each Handler tick and the result is
 * pushed to the listener.
 */
public class GlyphMatrixFrameWithMarquee extends GlyphMatrixFrame {

    public interface OnDataUpdateListener {
        void onFrameUpdate(int[] matrix);
    }


    /**
     * Scroll state of one layer. delta starts at 0 and is added to the object's position. start
     * and end are the marquee range bounds, and length is the text width.
     */
    private static class TextMarqueeConfig {
        int start;
        int end;
        int delta;
        int length;
        boolean isVertical;


        TextMarqueeConfig(int start, int end, int length, boolean isVertical) {
            this.start = start;
            this.end = end;
            this.length = length;

            this.isVertical = isVertical;
        }


        /**
         * Moves the text back by step. Once its trailing edge would pass start, it restarts at
         * end. For example, with offset 0, length 20, start 0, end 24 and step 1, delta runs 0, -1
         * … -20 and then jumps to 24.
         */
        void checkNext(GlyphMatrixObject obj, int step) {
            int offset = !isVertical ? obj.getPositionX() : obj.getPositionY();

            if (offset + delta - step + length < start) {
                delta = end - offset;
            } else {
                delta -= step;
            }
        }
    }


    private OnDataUpdateListener mListener = null;

    private TextMarqueeConfig mLowMarqueeConfig = null;
    private TextMarqueeConfig mMidMarqueeConfig = null;
    private TextMarqueeConfig mTopMarqueeConfig = null;

    private Handler mHandler = null;
    /**
     * A single runnable instance lets removeCallbacks find posts made earlier.
     */
    private Runnable mTickRunnable = this::onFrameUpdate;
    private boolean mIsMarqueeRunning;
    private int  mDuration;
    private int  mStep;


    public GlyphMatrixFrameWithMarquee(GlyphMatrixFrame.Builder builder, Context ctx, Handler handler, int duration, int step, OnDataUpdateListener listener) {

        // The objects and mContext must be set before the configs are built, because setup reads
        // both.
        super(builder, ctx);

        mLowMarqueeConfig = setupTextMarqueeConfig(mLowObj);
        mMidMarqueeConfig = setupTextMarqueeConfig(mMidObj);
        mTopMarqueeConfig = setupTextMarqueeConfig(mTopObj);

        mHandler = handler;
        mDuration = duration;
        mStep = step;

        mListener = listener;
    }


    /**
     * render calls this for every text layer. Only layers with a config get shifted.
     */
    @Override
    protected int[] renderText(GlyphMatrixObject obj) {
        TextMarqueeConfig config = getTextMarqueeConfig(obj);

        if (config != null) {
            return applyDeltaIfNeeded(obj, config);
        } else {
            return super.renderText(obj);
        }
    }


    /**
     * An array replaces the object and ends scrolling for this layer. The tick stops once no layer
     * scrolls.
     */
    public void setTop(int[] ary) {
        mTopArray = ary;
        mTopObj = null;

        mTopMarqueeConfig = null;
        checkShouldStopMarquee();
    }

    public void setMid(int[] ary) {
        mMidArray = ary;
        mMidObj = null;

        mMidMarqueeConfig = null;
        checkShouldStopMarquee();
    }

    public void setLow(int[] ary) {
        mLowArray = ary;
        mLowObj = null;

        mLowMarqueeConfig = null;
        checkShouldStopMarquee();
    }

    /**
     * A new object starts again with delta 0. Setters never start the tick; call startMarquee for
     * that.
     */
    public void setTop(GlyphMatrixObject obj) {
        mTopArray = null;
        mTopObj = obj;

        mTopMarqueeConfig = setupTextMarqueeConfig(mTopObj);
        checkShouldStopMarquee();
    }

    public void setMid(GlyphMatrixObject obj) {
        mMidArray = null;
        mMidObj = obj;

        mMidMarqueeConfig = setupTextMarqueeConfig(mMidObj);
        checkShouldStopMarquee();
    }

    public void setLow(GlyphMatrixObject obj) {
        mLowArray = null;
        mLowObj = obj;

        mLowMarqueeConfig = setupTextMarqueeConfig(mLowObj);
        checkShouldStopMarquee();
    }


    /**
     * Takes effect from the next post. A tick already queued keeps the old delay.
     */
    public void updateDuration(int duration) {
        mDuration = duration;
    }


    public void updateStep(int step) {
        mStep = step;
    }


    /**
     * Does nothing when no layer scrolls. Removing first stops repeated calls from running two
     * tick chains at double speed. The first frame comes after one duration.
     */
    public void startMarquee() {
        if (checkHasTextNeedMarquee()) {
            mHandler.removeCallbacks(mTickRunnable);
            mHandler.postDelayed(mTickRunnable, mDuration);

            mIsMarqueeRunning = true;
        }
    }


    /**
     * delta is kept, so a later start resumes from the same position.
     */
    public void stopMarquee() {
        mHandler.removeCallbacks(mTickRunnable);

        mIsMarqueeRunning = false;
    }


    private boolean checkHasTextNeedMarquee() {
        return mLowMarqueeConfig != null || mMidMarqueeConfig != null || mTopMarqueeConfig != null;
    }


    private void checkShouldStopMarquee() {
        if (!checkHasTextNeedMarquee()) {
            stopMarquee();
        }
    }


    /**
     * Runs on the handler's thread, and so does the listener.
     */
    private void onFrameUpdate() {
        if (mLowMarqueeConfig != null) {
            mLowMarqueeConfig.checkNext(mLowObj, mStep);
        }

        if (mMidMarqueeConfig != null) {
            mMidMarqueeConfig.checkNext(mMidObj, mStep);
        }

        if (mTopMarqueeConfig != null) {
            mTopMarqueeConfig.checkNext(mTopObj, mStep);
        }

        // With no config left, the chain ends here instead of posting again.
        if (checkHasTextNeedMarquee()) {
            if (mListener != null) {
                mListener.onFrameUpdate(render());
            }

            mHandler.postDelayed(mTickRunnable, mDuration);
        }
    }


    private TextMarqueeConfig setupTextMarqueeConfig(GlyphMatrixObject obj) {
        // getMarqueeRange returns null for TYPE_MARQUEE_NONE, so this check must come before the
        // range is read.
        if (obj == null || obj.getText() == null || obj.getMarqueeType() == GlyphMatrixObject.TYPE_MARQUEE_NONE) {
            return null;
        }

        List<GlyphMatrixUtils.LetterMatrix> letterConfigs = GlyphMatrixUtils.getLetterConfigs(obj.getText(), mContext, obj.getTextStyle());
        int screenEdge = (Integer) obj.getMarqueeRange().getUpper();
        int length = GlyphMatrixUtils.getLetterMaxLength(letterConfigs, false);

         // Without forced marquee, scroll only when the text runs past the range end
         if (obj.getMarqueeType() != GlyphMatrixObject.TYPE_MARQUEE_FORCE && obj.getPositionX() + length <= screenEdge) {
             return null;
         } else {
            // Reached when scrolling is forced, or the text is too wide: position 2 plus width 30
            // gives 32, which passes an upper bound of 24, while width 20 gives 22 and AUTO makes
            // no config. Configs are always horizontal.
            return new TextMarqueeConfig((Integer) obj.getMarqueeRange().getLower(), screenEdge, length, false);
        }
    }


    /**
     * Matches by identity in the order top, mid, low. An object used on two layers gets the top
     * layer's config.
     */
    private TextMarqueeConfig getTextMarqueeConfig(GlyphMatrixObject obj) {
        if (obj == mTopObj) {
            return mTopMarqueeConfig;
        } else if (obj == mMidObj) {
            return mMidMarqueeConfig;
        } else if (obj == mLowObj) {
            return mLowMarqueeConfig;
        } else {
            return null;
        }
    }


    /**
     * Only the scroll axis is shifted, and the letters are looked up again on every render.
     */
    private int[] applyDeltaIfNeeded(GlyphMatrixObject obj, TextMarqueeConfig config) {

        int deltaOffsetX = 0;
        int deltaOffsetY = 0;
        Range<Integer> range = null;

        if (config != null) {
            if (!config.isVertical) {
                deltaOffsetX = config.delta;
            } else {
                deltaOffsetY = config.delta;
            }

            range = Range.create(config.start, config.end);
        }

        List<GlyphMatrixUtils.LetterMatrix> letterConfigs = GlyphMatrixUtils.getLetterConfigs(obj.getText(), mContext, obj.getTextStyle());
        return GlyphMatrixUtils.convertToGlyphMatrix(letterConfigs, obj.getPositionX() + deltaOffsetX, obj.getPositionY() + deltaOffsetY, config.isVertical, obj.getBrightness(), range);
    }
}
