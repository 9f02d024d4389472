/*
 * A floating action button that the user can drag up and down inside its parent while a short tap
 * still counts as a click. It registers itself as its own touch listener. A press records where
 * the finger started, each move places the button under the finger within the parent's margins,
 * and the release decides whether it was a click or a drag.
 */
package com.obrorex.prod.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    /**
     * Offset from the finger's screen Y to the view's Y at the moment of the press; it stays fixed
     * for the whole drag.
     */
    private float dY;
    private float downRawY;

    // Initial threshold near which we consider a touch event as a click tap.
    private final static float CLICK_DRAG_TOLERANCE = 10f;

    /**
     * The image scaling is set to fill the button on every measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //scale image to fill the button
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public MovableFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The cast requires the parent to supply margin layout params.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        int action = motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            downRawY = motionEvent.getRawY();
            // A view at Y 300 pressed at raw Y 500 gives dY -200, so a move to raw Y 550 places
            // the view at 350.
            dY = view.getY() - downRawY;
            return true; // Consumed
        } else if (action == MotionEvent.ACTION_MOVE) {
            int viewHeight = view.getHeight();

            View viewParent = (View) view.getParent();
            int parentHeight = viewParent.getHeight();

            float newY = motionEvent.getRawY() + dY;
            newY = Math.max(layoutParams.topMargin, newY); // Don't allow the FAB past the top of the parent
            // With a parent 1000 tall, a view 100 tall and a bottom margin of 20, Y is capped at
            // 880. A duration of 0 moves the view at once.
            newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent
            view.animate()
                    .y(newY)
                    .setDuration(0)
                    .start();

            return true; // Consumed
        } else if(action == MotionEvent.ACTION_UP){
            float upRawY = motionEvent.getRawY();

            float upDY = upRawY - downRawY;

            // Less than 10 pixels of vertical travel between press and release counts as a tap;
            // horizontal movement is ignored.
            if (Math.abs(upDY) < CLICK_DRAG_TOLERANCE) {
                // Maybe Single tap.
                // Consumed
                return performClick();
            } else {
                return true; // Consumed
            }
        }

        else {
            // Other actions, such as cancel, go to the button's normal touch handling.
            return super.onTouchEvent(motionEvent);
        }
    }

}
