/*
 * A card whose body grows and shrinks with a height animation, with an arrow that rotates to
 * match. The two attribute constructors read the title, icon, an inner layout for a stub, and
 * whether tapping toggles the card, before onFinishInflate looks up the child views. expand
 * measures the card's full height and records the current one as the collapsed height, and
 * collapse animates back to it. Both go through animateHeight, which sets the expanded and
 * animating flags and notifies the listener on the last frame.
 */
package ua.brilelia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import ua.brilelia.R;

public class ExpandableCardView extends LinearLayout {
    /**
     * expanding and collapsing are true only while an animation in that direction runs; expanded
     * takes its new value as soon as an animation starts.
     */
    private boolean expanding = false;
    private boolean collapsing = false;
    private boolean expanded = false;
    private boolean clickToToggle = false;

    private ViewGroup mContentContainer;
    private int mInnerLayoutRes;
    private ImageButton expandButton;
    private ImageButton iconButton;
    private TextView titleView;
    private TextView subtitleView;
    private OnExpandedListener listener;
    private String title;
    private Drawable icon;
    private FrameLayout frame;
    /**
     * Card height recorded by the last expand that began while idle; collapse animates back to it,
     * and it stays 0 until expand runs.
     */
    private int collapsedHeight = 0;
    private TypedArray attributes;

    /**
     * Built from code, no attributes are read and no layout is inflated, so the child views stay
     * null and the null-guarded setters do nothing.
     */
    public ExpandableCardView(Context context) {
        super(context);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    private void onHeaderClick(View v) {
        if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * A ViewStub can be inflated only once, so this runs just once, from onFinishInflate.
     */
    private void setInnerView(int innerLayoutRes) {
        // stub that receives the inner layout
        ViewStub content = findViewById(R.id.viewStub);
        content.setLayoutResource(innerLayoutRes);
        content.inflate();
    }

    /**
     * direction is 1 to expand and 0 to collapse. Each frame gives the card and the content
     * container the interpolated height: start 100, diff 300, expanding, at time 0.5 gives 100 +
     * 150 = 250 px. expanded is set at once, so isExpanded reports the target state during the
     * animation.
     */
    private void animateHeight(final int startHeight, final int heightDiff, final int direction) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the animating flags are cleared and the listener gets the card
                // frame, with true when it expanded.
                if (interpolatedTime == 1.0f) {
                    expanding = false;
                    collapsing = false;
                    if (listener != null) listener.onExpandedChanged(frame, direction == 1);
                }
                frame.getLayoutParams().height = (int) (direction == 1 ? startHeight + (heightDiff * interpolatedTime) : startHeight - (heightDiff * interpolatedTime));
                // Changing layout params alone does not start a layout pass, so one is requested
                // every frame.
                frame.findViewById(R.id.viewContainer).requestLayout();
                mContentContainer.getLayoutParams().height =(int) (direction == 1 ? startHeight + (heightDiff * interpolatedTime) : startHeight - (heightDiff * interpolatedTime));
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework this animation changes view bounds, so layout runs each
                // frame.
                return true;
            }
        };

        RotateAnimation rotate;

        // The arrow turns about its centre, 0 to 180 degrees when expanding and back when
        // collapsing; fillAfter keeps the final angle.
        if (direction == 1) rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        else rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setFillAfter(true);
        rotate.setDuration(350);

        animation.setDuration(350);

        this.expanding = direction == 1;
        this.collapsing = direction == 0;
        startAnimation(animation);
        expandButton.startAnimation(rotate);
        this.expanded = direction == 1;
    }

    public void collapse() {
        // Animates from the measured height down to collapsedHeight; nothing happens when the card
        // is already at that height.
        final int startHeight = frame.getMeasuredHeight();
        final int heightDiff = frame.getMeasuredHeight() - collapsedHeight;
        if (heightDiff == 0) return;
        animateHeight(startHeight, heightDiff, 0);
    }

    public void expand() {
        int beforeHeight = frame.getHeight();

        // Only an idle expand records the collapsed height, so one started mid-animation does not
        // store an in-between height.
        if (!isAnimating()) collapsedHeight = beforeHeight;

        // Exact width with unbounded height yields the height the content needs when fully shown.
        frame.measure(MeasureSpec.makeMeasureSpec(frame.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        final int startHeight = beforeHeight;
        final int endHeight = frame.getMeasuredHeight();

        final int heightDiff = endHeight - startHeight;
        // No height change means no animation and no listener call.
        if (heightDiff == 0) return;
        animateHeight(startHeight, heightDiff, 1);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled right after these reads and must not be used afterwards.
        attributes = context.obtainStyledAttributes(attrs, R.styleable.ExpandableCardView);
        // An unset layout resource gives -1.
        title = attributes.getString(R.styleable.ExpandableCardView_expandableTitle);
        icon = attributes.getDrawable(R.styleable.ExpandableCardView_expandableIcon);
        mInnerLayoutRes = attributes.getResourceId(R.styleable.ExpandableCardView_expandableInnerView, -1);
        clickToToggle = attributes.getBoolean(R.styleable.ExpandableCardView_expandOnClick, false);
        attributes.recycle();
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.expandable_card_view, this);
    }

    private boolean isExpanding() {
        return expanding;
    }

    private boolean isCollapsing() {
        return collapsing;
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        expandButton = findViewById(R.id.arrow);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        iconButton = findViewById(R.id.icon);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // The icon view is shown only when an icon attribute is set.
        if (icon != null) {
            iconButton.setVisibility(VISIBLE);
            iconButton.setBackground(icon);
        }

        frame = findViewById(R.id.card);

        // The inner layout is inflated before viewContainer is looked up below.
        if (mInnerLayoutRes != -1) setInnerView(mInnerLayoutRes);

        mContentContainer = findViewById(R.id.viewContainer);
        // Without expandOnClick, tapping toggles nothing; expand and collapse still work when
        // called directly.
        if (clickToToggle) {
            frame.setOnClickListener(clickListener);
            expandButton.setOnClickListener(clickListener);
        }
    }

    OnClickListener clickListener = this::onHeaderClick;

    private boolean isAnimating() {
        return isExpanding() || isCollapsing();
    }

    /**
     * Does nothing, and stores no icon, if called before onFinishInflate has found the icon view.
     */
    public void setIcon(Drawable mIcon) {
        if (iconButton != null) {
            iconButton.setBackground(mIcon);
            this.icon = mIcon;
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        if (expandButton != null) {
            expandButton.setOnClickListener(listener);
        }
        super.setOnClickListener(listener);
    }

    public void setOnExpandedListener(OnExpandedListener listener) {
        this.listener = listener;
    }

    public interface OnExpandedListener {
        /**
         * arrow receives the card frame view, not the arrow button.
         */
        void onExpandedChanged(View arrow, boolean expanded);
    }

    public void setSubtitle(String text) {
        // The subtitle view is made visible on first use.
        if (subtitleView != null) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(text);
        }
    }

    public void setTitle(String text) {
        if (titleView != null) titleView.setText(text);
    }

    public void setTitle(int resId) {
        if (titleView != null) titleView.setText(resId);
    }

    public void setIcon(@DrawableRes int drawableRes) {
        if (iconButton != null) {
            icon = ContextCompat.getDrawable(getContext(), drawableRes);
            iconButton.setBackground(icon);
        }
    }
}
