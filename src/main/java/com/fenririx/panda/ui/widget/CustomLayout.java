/*
 * Paints the whole view black, punches a transparent circle 100 dp wide out of it, and can move
 * that hole along a random curved path. onMeasure parks the hole in the top-left corner.
 * animateCircle runs a cubic Bezier between two points through two random control points, and each
 * frame rebuilds clipPath around the current point before invalidating. onDraw fills black and
 * then draws clipPath with a CLEAR transfer mode, which relies on the software layer set in the
 * constructor; the background setters do nothing, so callers cannot replace the fill.
 */
package com.fenririx.panda.ui.widget;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

/**
 * 黑色背景上裁剪出一个圆形的遮罩视图
 */
public class CustomLayout extends View {

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final RectF bounds = new RectF();
    /**
     * Shared by onMeasure, updateClipCircle and onDraw; it holds the one circle that is cleared.
     */
    private Path clipPath = new Path();
    private int circleSize = 200;

    public CustomLayout(@NonNull Context context) {
        this(context, null);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The hole's diameter in pixels.
        circleSize = dpToPx(context, 100);
        // 使用软件图层绘制，配合 PorterDuffXfermode 清除圆形区域
        setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    // 忽略外部设置的背景
    @Override
    public void setBackground(Drawable background) {
    }

    @Override
    public void setBackgroundColor(int color) {
    }

    @Override
    public void setBackgroundResource(int resid) {
    }

    private void updateClipCircle(ValueAnimator valueAnimator) {
        final Object animatedValue = valueAnimator.getAnimatedValue();
        // Values that are not a PointF, including the null the evaluator returns for a missing
        // endpoint, leave the hole where it is.
        if (animatedValue instanceof PointF) {
            final PointF value = (PointF) animatedValue;
            float centerX = value.x;
            float centerY = value.y;
            RectF bounds = new RectF();
            // A square of side circleSize centred on the animated point; point (300, 500) with
            // circleSize 200 gives x 200..400 and y 400..600.
            bounds.set(centerX - circleSize / 2.0F, centerY - circleSize / 2.0F, centerX + circleSize / 2.0F, centerY + circleSize / 2.0F);
            setRoundRectPath(bounds, circleSize);
            invalidate();
        }

    }

    /**
     * 获得铺满视图的黑色背景
     */
    private Drawable getBackgroundBlackDrawable() {
        Drawable drawable = new ColorDrawable(Color.BLACK);
        Rect rect = new Rect();
        // Covers the measured size from the origin, so the fill spans the view once it has been
        // measured.
        rect.bottom = getMeasuredHeight();
        rect.right = getMeasuredWidth();
        Log.i("000---", rect.toString());
        drawable.setBounds(rect);
        return drawable;
    }

    public int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 100 dp at density 2.625 is
        // 262.5, giving 263.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 生成一个随机数
     */
    private int randomInRange(Random random, int min, int max) {
        // 获取随机数，进行  %(max - min + 1) 然后得到的数 + min  ，进行abs。
        return Math.abs(random.nextInt(max + 1) % (max - min + 1) + min);
    }

    /**
     * 生成裁剪的圆形
     *
     * @param rect 要裁剪的矩形
     * @param size 尺寸
     */
    private void setRoundRectPath(RectF rect, int size) {
        if (clipPath == null) {
            clipPath = new Path();
        }

        clipPath.reset();
        // A corner radius of half the side on a square of that side makes a circle; the reset
        // above leaves this as the only shape in the path.
        clipPath.addRoundRect(rect, size / 2.0f, size / 2.0f, Path.Direction.CW);
        clipPath.close();
    }

    /**
     * 开始动画
     */
    public void animateCircle(int x0, int y0, int x3, int y3) {
        Random random = new Random();
        // (0, 0) is read as the hole's resting spot from onMeasure, whose centre lies at
        // circleSize / 2 on both axes.
        if (x0 == 0 && y0 == 0) {
            x0 = circleSize / 2;
            y0 = circleSize / 2;
        }
        PointF startPoint = new PointF(x0, y0);     // 设置圆的中心点
        PointF endPoint = new PointF(x3, y3);    // 设置目的地
        // 生成随机控制点
        PointF control1 = new PointF(randomInRange(random, 0, getMeasuredWidth()), randomInRange(random, 0, getMeasuredHeight()));
        PointF control2 = new PointF(randomInRange(random, 0, getMeasuredWidth()), randomInRange(random, 0, getMeasuredHeight()));

        ValueAnimator bezierValueAnimator = ValueAnimator.ofObject(new BezierEvaluator(control1, control2), startPoint, endPoint);
        bezierValueAnimator.addUpdateListener(valueAnimator -> updateClipCircle(valueAnimator));
        bezierValueAnimator.setInterpolator(new LinearInterpolator());
        // With the linear interpolator, t advances evenly over the 2000 ms.
        bezierValueAnimator.setDuration(2000);

        bezierValueAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // The black fill must come first; the CLEAR draw then erases the circle from it within the
        // layer.
        getBackgroundBlackDrawable().draw(canvas);
        // CLEAR 模式，清除路径覆盖的区域
        clearPaint.setXfermode(clearMode);
        // 私有成员path负责圆形的绘制
        canvas.drawPath(clipPath, clearPaint);
        clearPaint.setXfermode(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass moves the hole back to the square 0..circleSize in the top-left
        // corner, replacing any position an animation left.
        bounds.setEmpty();
        bounds.left = 0;
        bounds.right = circleSize;
        bounds.bottom = circleSize;
        bounds.top = 0;
        setRoundRectPath(bounds, circleSize);
        invalidate();
    }

    static class BezierEvaluator implements TypeEvaluator<PointF> {
        private final PointF control1;
        private final PointF control2;
        /**
         * One PointF is reused and returned by every evaluate call, and its contents change on the
         * next call, so readers must use it before then.
         */
        private final PointF result = new PointF();

        /**
         * @param control1 控制点1
         * @param control2 控制点2
         */
        public BezierEvaluator(PointF control1, PointF control2) {
            this.control1 = control1;
            this.control2 = control2;
        }

        @Override
        public PointF evaluate(float t, PointF startValue, PointF endValue) {
            if (startValue == null || endValue == null) {
                return null;
            }
            // 三阶贝塞尔: x0*(1-t)³ + 3*x1*(1-t)²t + 3*x2*(1-t)t² + x3*t³
            result.x = (float) (startValue.x * Math.pow((1f - t), 3.0) + 3f * control1.x * Math.pow((1f - t), 2) * t
                    + 3f * control2.x * Math.pow(t, 2) * (1f - t) + endValue.x * Math.pow(t, 3));
            result.y = (float) (startValue.y * Math.pow((1f - t), 3.0) + 3f * control1.y * Math.pow((1f - t), 2) * t
                    + 3f * control2.y * Math.pow(t, 2) * (1f - t) + endValue.y * Math.pow(t, 3));
            return result;
        }
    }
}
