/*
 * Draws a drag bitmap that follows the finger across the layout and reports which edge the finger
 * was released near. A gesture must start on the slider_icon view, which is then hidden; each move
 * stores the finger's x in mLastMoveX, and onDraw paints the bitmap centred on it. A release
 * within one bitmap width of the right or left edge resets the view and calls the listener with 2
 * or 1. Any other release starts BackDragImgTask, which steps mLastMoveX back to the icon every
 * 200 ms until resetViewState restores the icon and the resting value 1000. The flashing
 * background starts once per drag and is cleared on reset.
 */
package com.lanbetra.xikou.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;

/**
 * 滑块
 */
public class SliderRelativeLayout extends RelativeLayout {

    /**
     * Receives the release side; LockScreen sends it as the touch value.
     */
    interface OnSucessClickLinstener {
        void onSucess(int isSucess);
    }

    private static String TAG = "SliderRelativeLayout";

    /**
     * Delay in ms before the first return step and between later steps.
     */
    private static int BACK_DURATION = 200;
    /**
     * Multiplied by BACK_DURATION to give the return step size in pixels.
     */
    private static float VE_HORIZONTAL = 0.4f;

    private TextView tv_slider_icon = null;
    private Bitmap dragBitmap = null;
    private Context mContext = null;
    private TextView slider_icon_right;
    private TextView slider_icon_left;
    /**
     * True until the background animation has been started for the current drag; resetViewState
     * sets it back.
     */
    private boolean arrflush = true;
    /**
     * Finger x in this view's coordinates, or 1000 at rest; invalidateDragImg checks for 1000
     * before clamping.
     */
    private int mLastMoveX = 1000;

    private OnSucessClickLinstener onSucessClickLinstener;

    public void setOnSucessClickLinstener(
            OnSucessClickLinstener onSucessClickLinstener) {
        this.onSucessClickLinstener = onSucessClickLinstener;
    }

    /**
     * Passes defStyle 0; like the other constructors it decodes the drag bitmap, which drawing and
     * release handling need to be non-null.
     */
    public SliderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mContext = context;
        initDragBitmap();
    }

    public SliderRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initDragBitmap();
    }

    public SliderRelativeLayout(Context context) {
        super(context);
        mContext = context;
        initDragBitmap();
    }

    private void initDragBitmap() {
        if (dragBitmap == null) {
            dragBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.slider_ico_normalclick);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All three children must exist in the inflated layout, because drawing and touch handling
        // dereference them.
        tv_slider_icon = (TextView) findViewById(R.id.slider_icon);
        slider_icon_right = (TextView) findViewById(R.id.slider_icon_right);
        slider_icon_left = (TextView) findViewById(R.id.slider_icon_left);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean result = true;
        Log.i(TAG, "onTouchEvent X is " + x + " Y is " + y);
        switch (event.getAction()) {
        // When the touch misses the icon, returning false here means this view receives no further
        // events for that gesture.
        case MotionEvent.ACTION_DOWN:
            Log.i("", "按下事件-----------");
            result = handleActionDownEvenet(event);
            if (result) {
                // A new drag cancels any pending return step so that it cannot overwrite
                // mLastMoveX.
                mHandler.removeCallbacks(BackDragImgTask);
                this.mLastMoveX = (int) event.getX();
            }
            break;

        case MotionEvent.ACTION_UP:
            Log.i("", "松开事件-----------");
            handleActionUpEvent(event);
            break;
        case MotionEvent.ACTION_MOVE:
            Log.i("", "移动-----------");
            // Only the stored x changes; invalidate() makes onDraw repaint the bitmap at that
            // position.
            this.mLastMoveX = x;
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture restores the icon without notifying the listener.
            resetViewState();
            break;
        default:
            result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("", "onDraw ######");
        invalidateDragImg(canvas);
    }

    private void invalidateDragImg(Canvas canvas) {

        // Centres the bitmap on the finger, e.g. x 400 with a 100 px bitmap draws from 350.
        int drawXCor = this.mLastMoveX - dragBitmap.getWidth() / 2; // 根据当前触摸点
                                                                    // 计算
                                                                    // 绘画x坐标
        int drawYCor = tv_slider_icon.getTop();

        // The resting 1000 is left unclamped; any dragging x is capped so the bitmap's right side
        // stays inside the view.
        if (1000 != this.mLastMoveX) {
            if (drawXCor > (getWidth() - dragBitmap.getWidth())) { // 最大处理
                drawXCor = getWidth() - dragBitmap.getWidth();
            }
            Log.w("yangli", "drawXCor:" + drawXCor);
        }

        Log.i(TAG, "invalidateDragImg drawXCor " + drawXCor + " and drawYCor"
                + (getWidth() - dragBitmap.getWidth()));

        // A negative x is drawn at 2, so the bitmap never starts past the left edge.
        canvas.drawBitmap(dragBitmap, drawXCor < 0 ? 2 : drawXCor, drawYCor,
                null); // 进行
                                                                 // 位图绘制

        // 滑块在布局宽度内时播放背景动画（只启动一次），否则还原背景
        if (drawXCor < this.getWidth()) {
            // arrflush keeps the animation from being rebuilt and restarted on every redraw.
            if (arrflush) {
                setonclickBg();
                arrflush = false;
            }
        } else {
            // After clamping, a dragging x is always below getWidth(), so this branch runs only
            // with the resting 1000 on a view no wider than 1000 minus half the bitmap width.
            resetBg();
        }
    }

    /**
     * 拖动时切换图标并播放背景动画
     */
    private void setonclickBg() {
        // Swaps both arrows for their dragging versions and loops four frames of 1.5 s each, a 6 s
        // cycle.
        slider_icon_right.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.slider_icon_right2), null,
                null);
        slider_icon_left.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.slider_icon_left2), null,
                null);
        AnimationDrawable anim = new AnimationDrawable();
        Drawable drawable1 = getResources().getDrawable(
                R.drawable.lock_bgflush1);
        Drawable drawable2 = getResources().getDrawable(
                R.drawable.lock_bgflush2);
        Drawable drawable3 = getResources().getDrawable(
                R.drawable.lock_bgflush3);
        Drawable drawable4 = getResources().getDrawable(
                R.drawable.lock_bgflush4);
        anim.addFrame(drawable1, 1500);
        anim.addFrame(drawable2, 1500);
        anim.addFrame(drawable3, 1500);
        anim.addFrame(drawable4, 1500);
        anim.setOneShot(false);
        setBackgroundDrawable(anim);
        anim.start();

    }

    /**
     * 还原界面背景
     */
    private void resetBg() {
        slider_icon_right.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.slider_ico_right), null,
                null);
        slider_icon_left.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.slider_ico_left), null,
                null);
        // Replaces the animation drawable with the static lock_bg2 background.
        setBackgroundResource(R.drawable.lock_bg2);

    }

    /**
     * ACTION DOWN 事件处理
     */
    private boolean handleActionDownEvenet(MotionEvent event) {
        boolean result = true;
        Rect imgHitRect = new Rect(); // 拖动图标 Rect
        // getHitRect gives the child's bounds in this layout's coordinates, which match the
        // event's x and y.
        tv_slider_icon.getHitRect(imgHitRect);
        result = imgHitRect.contains((int) event.getX(), (int) event.getY());
        if (result) {
            // During the drag, the drawn bitmap stands in for the hidden icon.
            tv_slider_icon.setVisibility(INVISIBLE);
        }

        return result;
    }

    /**
     * Used only to post and cancel BackDragImgTask; handleMessage just logs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage :  #### ");
        }
    };

    /**
     * ACTION UP 事件处理
     */
    private void handleActionUpEvent(MotionEvent event) {

        int x = (int) event.getX();
        Log.e(TAG, "handleActionUpEvent : x -->" + x + "   getRight() "
                + getRight());
        // Both tests allow one bitmap width. With a 100 px bitmap and getRight() at 1080, x from
        // 980 to 1180 counts as right and x from -100 to 100 counts as left; right wins if both
        // hold.
        boolean rightSucess = Math.abs(x - getRight()) <= dragBitmap.getWidth() ? true
                : false;
        boolean leftSucess = Math.abs(x) <= dragBitmap.getWidth() ? true : false;
        if (rightSucess || leftSucess) {
            // Resets before notifying, so the icon is visible again when LockScreen handles the
            // result.
            resetViewState();
            if (onSucessClickLinstener != null) {
                // 右侧解锁回调 2，左侧解锁回调 1
                onSucessClickLinstener.onSucess(rightSucess ? 2
                        : 1);
            }

            return;
        }

        // Leaves the bitmap at the release point, which is where the return animation starts.
        this.mLastMoveX = x;
        // Distance from the icon's right edge: values from -3 to 2 count as already home and reset
        // at once, while anything else starts the return after 200 ms, e.g. a release at 600 with
        // the icon's right edge at 300 gives 300.
        int distance = x - tv_slider_icon.getRight();
        Log.e(TAG, "handleActionUpEvent : mLastMoveX -->" + mLastMoveX
                + " distance -->" + distance);
        if (distance < -3) {
            distance = -distance;
        }
        if (distance >= 3) {
            mHandler.postDelayed(BackDragImgTask, BACK_DURATION);
        } else {
            resetViewState();
        }
    }

    private void resetViewState() {
        // Shared end state for a successful release, a cancel, a short release and the end of the
        // return animation.
        mLastMoveX = 1000;
        tv_slider_icon.setVisibility(VISIBLE);
        resetBg();
        invalidate(); // 主 UI线程 执行重绘
        arrflush = true;

    }

    private Runnable BackDragImgTask = new Runnable() {

        @Override
        public void run() {
            // Each step moves up to 80 px (200 × 0.4) toward the icon's right edge every 200 ms, and the
            // steps stop once within 8 px.
            int step = (int) (BACK_DURATION * VE_HORIZONTAL);
            // E.g. from 600 toward 300 the steps are 520, 440 and 360; the next step is within 80,
            // so it snaps to 300, ends and resets after four steps, about 800 ms.
            if (Math.abs(mLastMoveX - tv_slider_icon.getRight()) <= step)
                mLastMoveX = tv_slider_icon.getRight();
            else if (mLastMoveX < tv_slider_icon.getRight())
                mLastMoveX += step;
            else
                mLastMoveX -= step;

            Log.e(TAG, "BackDragImgTask ############# mLastMoveX " + mLastMoveX);

            invalidate(); // 主 UI 线程 执行重绘
            // The last step snaps exactly onto the icon's right edge, so this check passes on that
            // same step.
            boolean shouldEnd = Math.abs((mLastMoveX - tv_slider_icon.getRight())) <= 8 ? true
                    : false;
            if (!shouldEnd) {
                // Reschedules itself; a new ACTION_DOWN removes the pending post.
                mHandler.postDelayed(BackDragImgTask, BACK_DURATION);
            } else {
                resetViewState();
            }

        }
    };
}
