// Stand-in for the library uk.co.deanwild:materialshowcaseview: one showcase, an overlay on the window.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.target.Target;
import uk.co.deanwild.materialshowcaseview.target.ViewTarget;

/**
 * A dimmed layer over the whole window with a clear hole around the target, the content text
 * beside the hole and a dismiss text under it. It is added to the activity's decor view when
 * shown and removed when dismissed (the dismiss text, or any touch with dismissOnTouch).
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnClickListener {
    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private final Activity activity;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final LinearLayout content;
    private final TextView contentView;
    private final TextView dismissView;
    private Target target;
    private boolean rectangle;
    private boolean dismissOnTouch;
    private int shapePadding = 10;
    private long delay;
    private String singleUseId;
    private Runnable onDismissed;
    private Rect hole;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        // Clickable, so touches never reach the screen below.
        setClickable(true);
        setOnClickListener(this);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        contentView = new TextView(activity);
        contentView.setTextSize(18);
        dismissView = new TextView(activity);
        dismissView.setTextSize(18);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setPadding(0, padding, padding, 0);
        dismissView.setOnClickListener(this);
        content.addView(contentView);
        content.addView(dismissView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
        setConfig(new ShowcaseConfig());
    }

    void setConfig(ShowcaseConfig config) {
        maskPaint.setColor(config.maskColor);
        contentView.setTextColor(config.contentTextColor);
        dismissView.setTextColor(config.dismissTextColor);
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    static boolean hasFired(Context context, String id) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    static void setFired(Context context, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
    }

    /** Shows the overlay after the delay; false when its singleUse id has been shown already. */
    boolean show() {
        if (singleUseId != null && hasFired(activity, singleUseId)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        }, delay);
        return true;
    }

    private void attach() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();

        Rect bounds = target.getBounds();
        if (bounds.isEmpty()) {
            hole = null;
        } else if (rectangle) {
            hole = new Rect(bounds);
            hole.inset(-shapePadding, -shapePadding);
        } else {
            Point center = target.getPoint();
            int radius = Math.max(bounds.width(), bounds.height()) / 2 + shapePadding;
            hole = new Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        }

        // The text goes into the larger free part, above or below the hole, kept on screen.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int contentHeight = content.getMeasuredHeight();
        int top = (height - contentHeight) / 2;
        if (hole != null) {
            top = hole.top > height - hole.bottom ? hole.top - contentHeight : hole.bottom;
        }
        ((LayoutParams) content.getLayoutParams()).topMargin =
                Math.max(0, Math.min(top, height - contentHeight));

        // The overlay appears at once, with no animation, whereas the library fades it in by
        // default.
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (hole != null && rectangle) {
            maskPath.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
        } else if (hole != null) {
            maskPath.addCircle(hole.exactCenterX(), hole.exactCenterY(), hole.width() / 2f,
                    Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public void onClick(View v) {
        if (v == dismissView || dismissOnTouch) {
            dismiss();
        }
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        // Removed at once, whereas the library fades the overlay out before removing it.
        parent.removeView(this);
        if (singleUseId != null) {
            setFired(activity, singleUseId);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = new ViewTarget(target);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        /** The showcase shows once per install for this id. */
        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
