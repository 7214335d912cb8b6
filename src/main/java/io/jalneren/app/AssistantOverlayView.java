/*
 * Builds the assistant's floating panel in code and sizes its host activity window as a sheet near
 * the bottom of the screen. The constructor lays out a draggable top row, a heading with an
 * animated orb and status text, a scrolling caption area, an action button and a button row.
 * Callers drive the panel by writing text into its package-visible views and wiring the exposed
 * buttons. A single text watcher on four of those views reruns refresh, which hides empty views
 * and turns the orb on only for listening or speaking states. Compact mode swaps in lock-screen
 * wording and controls.
 */
package io.jalneren.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AssistantOverlayView extends LinearLayout {
    /**
     * Shared by the close button, the compact Cancel button and a long enough downward drag on the
     * top row.
     */
    private final Runnable dismiss;
    final TextView status;
    final TextView detail;
    final TextView language;
    final TextView userText;
    final TextView assistantText;
    private final LinearLayout captions;
    private final ScrollView scroll;
    final Button mic;
    final Button action;
    private final Orb orb;
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Picked once from the dark flag; button() compares surface against the dark value to tell
     * which theme is active.
     */
    private final int ink, secondary, surface;
    /**
     * Raw screen Y of the last ACTION_DOWN on the top row, the origin for measuring drag distance.
     */
    private float dragY;

    AssistantOverlayView(
        Activity activity,
        boolean dark,
        boolean compact,
        Runnable dismiss,
        Runnable openApp
    ) {
        super(activity);
        this.dismiss = dismiss;
        ink = Color.parseColor(dark ? "#F9F6F0" : "#282421");
        secondary = Color.parseColor(dark ? "#BDB5B1" : "#716761");
        surface = Color.parseColor(dark ? "#24211F" : "#FFFBF5");

        setOrientation(VERTICAL);
        setPadding(dp(20), dp(12), dp(20), dp(18));
        setBackground(shape(surface, 30));
        setElevation(dp(16));
        // Clipping to the 30dp rounded background keeps children inside the corners; dispatchDraw
        // insets its rim to stay visible inside this clip.
        setClipToOutline(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("OZZZ assistant panel");

        var top = row();
        var title = label("OZZZ", 19, ink);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(title);
        // In compact mode the chip starts with fixed text; otherwise it is empty and refresh hides
        // it until a caller sets a value.
        language = label(compact ? "Voice assistant" : "", 12, secondary);
        language.setPadding(dp(10), dp(5), dp(10), dp(5));
        language.setBackground(shape(dark ? 0xFF342F2B : 0xFFF1EAE2, 12));
        var languageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        languageParams.leftMargin = dp(10);
        top.addView(language, languageParams);
        // Zero-width weighted spacer pushes the close button to the right edge.
        top.addView(new View(activity), new LayoutParams(0, 1, 1));
        var close = button("×", "Close assistant", false);
        close.setTextSize(27f);
        close.setBackground(ripple(shape(Color.TRANSPARENT, 24)));
        close.setOnClickListener(v -> dismiss.run());
        top.addView(close, new LayoutParams(dp(48), dp(48)));
        // Drags may start on the row, the title or the chip; all share one handler and therefore
        // one dragY.
        top.setOnTouchListener(this::dragToDismiss);
        title.setOnTouchListener(this::dragToDismiss);
        language.setOnTouchListener(this::dragToDismiss);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        var heading = row();
        heading.setPadding(0, dp(8), 0, dp(16));
        orb = new Orb(activity, compact);
        orb.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        heading.addView(orb, new LayoutParams(dp(58), dp(58)));
        var text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        // Status text also drives the orb through refresh, so its exact wording matters.
        status = label(compact ? "Unlock to talk" : "Opening microphone", 20, ink);
        status.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        detail = label(compact
            ? "Your microphone stays off until you unlock."
            : "Getting ready to listen.", 13, secondary);
        detail.setLineSpacing(dp(2), 1);
        detail.setPadding(0, dp(5), 0, 0);
        text.addView(status);
        text.addView(detail);
        var textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(14);
        heading.addView(text, textParams);
        addView(heading);

        captions = new LinearLayout(activity);
        captions.setOrientation(VERTICAL);
        captions.setPadding(0, dp(2), dp(2), dp(12));
        userText = label("", 14, secondary);
        userText.setLineSpacing(dp(3), 1);
        assistantText = label("", 19, ink);
        assistantText.setLineSpacing(dp(4), 1);
        assistantText.setPadding(0, dp(12), 0, dp(6));
        captions.addView(userText);
        captions.addView(assistantText);
        scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caption area follows the window height, kept between 64dp and 248dp.
                int available = (int) (activity.getWindowManager().getCurrentWindowMetrics().getBounds().height()
                    * 0.72f) - dp(228);
                // Example with a 2000 px tall window at density 2.75: 2000 × 0.72 − 627 = 813,
                // capped to 682 (248dp) and floored at 176 (64dp). AT_MOST lets short captions
                // stay short.
                super.onMeasure(widthSpec,
                    MeasureSpec.makeMeasureSpec(
                        Math.max(dp(64), Math.min(dp(248), available)),
                        MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroll.addView(captions);
        // Hidden until refresh finds caption text.
        scroll.setVisibility(GONE);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        action = button(
            compact ? "Unlock to talk" : "Try again",
            compact ? "Unlock to talk" : "Try again",
            true
        );
        // Only compact mode shows this button at first; otherwise it stays hidden until a caller
        // shows it.
        action.setVisibility(compact ? VISIBLE : GONE);
        var actionParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        actionParams.bottomMargin = dp(10);
        addView(action, actionParams);

        var buttons = row();
        mic = button("Pause mic", "Pause microphone", false);
        // Starts disabled; setMuted changes only its label and description, so enabling it is left
        // to the caller.
        mic.setEnabled(false);
        mic.setVisibility(compact ? GONE : VISIBLE);
        buttons.addView(mic, new LayoutParams(0, dp(48), 1));
        var secondaryButton = button(
            compact ? "Cancel" : "Open OZZZ ↗",
            compact ? "Cancel" : "Open OZZZ",
            false
        );
        secondaryButton.setOnClickListener(v -> {
            if (compact) dismiss.run();
            else openApp.run();
        });
        var buttonParams = new LayoutParams(0, dp(48), 1);
        // In compact mode the mic is gone, so no gap is left before the single remaining button.
        buttonParams.leftMargin = compact ? 0 : dp(10);
        buttons.addView(secondaryButton, buttonParams);
        addView(buttons);

        // Only onTextChanged acts, so any text change on a watched view reruns refresh.
        var refresh = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AssistantOverlayView.this.refresh();
            }
            public void afterTextChanged(Editable s) {}
        };
        status.addTextChangedListener(refresh);
        userText.addTextChangedListener(refresh);
        assistantText.addTextChangedListener(refresh);
        language.addTextChangedListener(refresh);
        // The listeners are attached after the starting text is set, so this first call applies
        // visibility and orb state for that text.
        refresh();
        // Sizes the host window right away; the activity may apply it again after setting its
        // content.
        updateWindow(activity);
    }

    private void refresh() {
        // Each caption line and the language chip hide when empty, and the scroll area shows when
        // either caption has text. The orb runs only while status exactly equals one of three
        // strings; any other wording, including both starting texts, stops it.
        userText.setVisibility(userText.length() == 0 ? GONE : VISIBLE);
        assistantText.setVisibility(assistantText.length() == 0 ? GONE : VISIBLE);
        scroll.setVisibility((userText.length() + assistantText.length()) == 0
            ? GONE : VISIBLE);
        language.setVisibility(language.length() == 0 ? GONE : VISIBLE);
        var state = status.getText().toString();
        orb.setActive("Listening".equals(state) || "You can speak now".equals(state) ||
            "OZZZ is speaking".equals(state));
    }

    void setMuted(boolean muted) {
        // Flips label and spoken description between pause and resume without touching the enabled
        // state or click handling.
        mic.setText(muted ? "Resume mic" : "Pause mic");
        mic.setContentDescription(muted ? "Resume microphone" : "Pause microphone");
    }

    void updateWindow(Activity activity) {
        var window = activity.getWindow();
        // A transparent window background lets the panel's own rounded shape and rim define its
        // edges, with a 22% dim behind.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        int screenWidth = activity.getWindowManager().getCurrentWindowMetrics()
            .getBounds().width();
        var layout = window.getAttributes();
        // Example on a 1080 px screen at density 2.625: min(1365, 1080 − 63) = 1017 px, leaving
        // about 12dp per side; wide screens hit the 520dp cap instead.
        layout.width = Math.min(dp(520), screenWidth - dp(24));
        layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layout.y = dp(12);
        layout.dimAmount = 0.22f;
        window.setAttributes(layout);
        // Touching outside the panel ends the activity.
        activity.setFinishOnTouchOutside(true);
    }

    private boolean dragToDismiss(View source, MotionEvent event) {
        // Consuming DOWN is what makes the later MOVE and UP events arrive here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragY = event.getRawY();
            return true;
        }
        // Upward movement counts as zero, so the panel only slides down.
        float distance = Math.max(0, event.getRawY() - dragY);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The panel follows the finger but stops at 96dp; a 120dp drag still shows a 96dp
            // offset.
            setTranslationY(Math.min(distance, dp(96)));
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
            event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setTranslationY(0);
            // Uses real finger travel, not the capped offset: releasing 80dp or 120dp below the
            // start dismisses, 40dp snaps back and counts as a click, and CANCEL only snaps back.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && distance > dp(64))
                dismiss.run();
            else if (event.getActionMasked() == MotionEvent.ACTION_UP)
                source.performClick();
            return true;
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the rim lies on top of them.
        super.dispatchDraw(canvas);
        float width = dp(1);
        // Inset by half the stroke width so the whole 1dp line falls inside the view and its
        // outline clip.
        bounds.set(width / 2, width / 2, getWidth() - width / 2, getHeight() - width / 2);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(width);
        // Rebuilt on each draw so the diagonal gradient spans the view's current size.
        rim.setShader(new LinearGradient(0, 0, getWidth(), getHeight(),
            new int[]{0x99EBA693, 0xCCD58692, 0x99CDAFAC, 0x99EBA693},
            null, Shader.TileMode.CLAMP));
        // Same 30dp radius as the background shape, so the rim follows the clipped corners.
        canvas.drawRoundRect(bounds, dp(30), dp(30), rim);
    }

    private LinearLayout row() {
        var row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private TextView label(String value, int size, int color) {
        var view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Button button(String value, String description, boolean primary) {
        var button = new Button(getContext());
        button.setText(value);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setTextSize(14f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Disabled buttons use the secondary colour; the empty state set is the fallback, white on
        // the primary button and ink elsewhere.
        button.setTextColor(new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
            new int[]{secondary, primary ? Color.WHITE : ink}));
        // Clearing both minimum widths lets weighted row buttons share the row width evenly.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0);
        // Matching surface to the dark value gives non-primary buttons a darker fill in dark mode.
        button.setBackground(ripple(shape(primary ? 0xFFAD4F59 :
            (surface == 0xFF24211F ? 0xFF38312E : 0xFFF1EAE2), 24)));
        return button;
    }

    private GradientDrawable shape(int fill, int radius) {
        var shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private RippleDrawable ripple(GradientDrawable content) {
        // The white mask confines the ripple to a 24dp rounded shape even when the content is
        // transparent, as on the close button.
        return new RippleDrawable(
            ColorStateList.valueOf(0x228C564E),
            content,
            shape(Color.WHITE, 24)
        );
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: at density 2.625, 12dp is 31.5 and becomes 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Decorative orb whose breath value sweeps from 0 to 1 and back while active, slightly
     * enlarging its glow and body; a locked orb never animates and uses muted colours.
     */
    private static final class Orb extends View {
        private final boolean locked;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float breath;
        private boolean active;
        private ValueAnimator animator;

        Orb(Context context, boolean locked) {
            super(context);
            this.locked = locked;
        }

        void setActive(boolean value) {
            active = value && !locked;
            // Stopping resets breath so the orb is drawn at rest size.
            if (!active && animator != null) {
                animator.cancel();
                animator = null;
                breath = 0;
            }
            // Starts only when attached, with system animations enabled and none already running;
            // an orb activated before attachment starts in onAttachedToWindow.
            if (active && isAttachedToWindow() && animator == null &&
                ValueAnimator.areAnimatorsEnabled()) {
                animator = ValueAnimator.ofFloat(0, 1);
                // With REVERSE repeat each direction takes 1.8 s, so a full breath takes 3.6 s.
                animator.setDuration(1_800);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.addUpdateListener(animation -> {
                    breath = (float) animation.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            }
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Reapplies the stored state so an orb activated before attachment starts animating
            // now.
            setActive(active);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancels the animator but keeps active, so reattaching restarts it through
            // onAttachedToWindow.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float x = getWidth() / 2f, y = getHeight() / 2f;
            // Example: a 58dp view at density 2 is 116 px, so x = y = 58 and r = 46.4; the glow
            // grows from about 52 to 55.7 px and the body from 46.4 to 48 px.
            float r = Math.min(x, y) * 0.80f;
            // The glow fades to transparent at 1.24r, just past its largest drawn radius of 1.20r,
            // so its edge stays soft.
            paint.setShader(new RadialGradient(x, y, r * 1.24f,
                new int[]{0x55D88883, 0x00D88883}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, r * (1.12f + breath * 0.08f), paint);

            // Centring the gradient up and to the left puts the highlight on the upper-left of the
            // body.
            paint.setShader(new RadialGradient(x - r * 0.38f, y - r * 0.44f, r * 1.65f,
                locked ? new int[]{0xFFD8C4BA, 0xFFA68B84, 0xFF786461} :
                    new int[]{0xFFFFD0B5, 0xFFE2928B, 0xFFAD566B},
                new float[]{0f, 0.53f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, r * (1f + breath * 0.035f), paint);
        }
    }
}
