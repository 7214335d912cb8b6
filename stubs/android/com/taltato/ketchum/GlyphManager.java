// Stand-in for the light-strip device SDK's GlyphManager (the device can't be had): it connects
// at once and shows nothing; instead it keeps the last frame sent during an open session, which a
// test or the host reads with getLastFrame() (null until a frame came; turnOff keeps an all-off
// frame). One manager per application context.
package com.taltato.ketchum;

import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GlyphManager {

    public interface Callback {
        void onServiceConnected(ComponentName name);

        void onServiceDisconnected(ComponentName name);
    }

    private static GlyphManager sInstance;

    private final Context mContext;
    private String mDevice;
    private boolean mSessionOpen;
    private GlyphFrame mLastFrame;

    private GlyphManager(Context context) {
        mContext = context;
    }

    public static synchronized GlyphManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GlyphManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void init(Callback callback) {
        callback.onServiceConnected(new ComponentName(mContext, GlyphManager.class));
    }

    public void unInit() {
        mSessionOpen = false;
        mDevice = null;
    }

    public boolean register(String device) {
        mDevice = device;
        return true;
    }

    public void openSession() throws GlyphException {
        if (mDevice == null) throw new GlyphException("No device registered");
        mSessionOpen = true;
    }

    public void closeSession() {
        mSessionOpen = false;
    }

    public GlyphFrame.Builder getGlyphFrameBuilder() {
        return new GlyphFrame.Builder();
    }

    public void toggle(GlyphFrame frame) {
        show(frame);
    }

    public void animate(GlyphFrame frame) {
        show(frame);
    }

    /**
     * Keeps only the first progress percent of the frame's lit lights, counted from the last one
     * when reverse is set.
     */
    public void displayProgressAndToggle(GlyphFrame frame, int progress, boolean reverse) {
        int[] lights = frame.getLights();
        List<Integer> lit = new ArrayList<>();
        for (int i = 0; i < lights.length; i++) {
            if (lights[i] > 0) lit.add(reverse ? 0 : lit.size(), i);
        }
        GlyphFrame.Builder builder = new GlyphFrame.Builder();
        for (int i = 0; i < lit.size() * progress / 100; i++) {
            builder.buildChannel(lit.get(i), lights[lit.get(i)]);
        }
        show(builder.build());
    }

    public void turnOff() {
        show(new GlyphFrame.Builder().build());
    }

    public GlyphFrame getLastFrame() {
        return mLastFrame;
    }

    private void show(GlyphFrame frame) {
        if (mSessionOpen) mLastFrame = frame;
    }
}
