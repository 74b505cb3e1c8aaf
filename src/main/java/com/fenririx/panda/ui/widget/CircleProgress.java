/*
 * Draws a circular gauge made of a ring of radial tick marks with an optional gap, a progress arc
 * whose length follows `fraction`, and up to three centred text lines: the formatted value, a hint
 * above it and a unit below it. The constructor reads XML attributes, builds the paints from them,
 * and then animates from 0 to the configured value. onSizeChanged derives the geometry fields that
 * onDraw reads: radius, arc bounds, text baselines and tick radii. Each setValue call starts a
 * ValueAnimator whose frames write `fraction` and `value` and then invalidate the view.
 */
package com.fenririx.panda.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenririx.panda.R;

/**
 * 自定义圆环进度条
 */
public class CircleProgress extends View {
    private static final String TAG = CircleProgress.class.getSimpleName();

    private Context context;
    private int defaultSize;
    private ValueAnimator animator;
    private boolean antiAlias; //抗锯齿

    /**
     * Either may stay null when its attribute is absent, and drawLabels then skips that line.
     */
    private CharSequence hint;
    private CharSequence unit;
    /**
     * A printf pattern built from precision by buildFormat; setPrecision rebuilds it so the two
     * stay in step.
     */
    private String format;

    /**
     * Each animation frame writes this as fraction * maxValue, so during an animation it holds the
     * in-between number, not the one passed to setValue.
     */
    private float value;
    private float maxValue;
    private int precision;
    private float valueY;   //val的坐标
    private int valueColor;
    private float valueSize;

    private float hintY;
    private int hintColor;
    private float hintSize;

    private float unitY;
    private int unitColor;
    private float unitSize;

    private long animTime;  //动画持续时间
    private float arcWidth; //圆环的宽度
    private float outerTickRadius;
    private float innerTickRadius;

    /**
     * Holds 0 to 1 while the value lies in [0, maxValue]. It starts at 0, so the first setValue
     * animates up from empty.
     */
    private float fraction; // 比例
    /**
     * Degrees measured clockwise from 12 o'clock; ticks strictly between gapStart and gapEnd are
     * skipped. readAttributes sets both to 270 when startAngle is 270, which leaves an empty
     * range, so the full ring is drawn.
     */
    private int gapStart = 135;   // 缺口起点
    private int gapEnd = 225;     // 缺口终点
    private int progressColor;
    private int tickColor;
    private float tickWidth;  //刻度线的宽度
    /**
     * In pixels; inner tick ends sit this far inside the outer ends.
     */
    private float tickLength = 40.0F;

    private float startAngle; // 进度条的初始角度
    /**
     * The number of tick positions around the whole circle, counting the ones that fall in the
     * gap.
     */
    private int segmentCount = 100;   // 基元个数
    /**
     * Pixels added beyond the arc's outer half-width to place the outer tick ends.
     */
    private int tickPadding = 20;
    private float sweepAngle; // 进度条滑过的角度
    private float radius;   // 半径
    private RectF arcRect;

    /**
     * The share of the radius by which the hint baseline sits above centre and the unit baseline
     * below it; 0.33 puts them a third of the radius away.
     */
    private float labelRatio;

    private Point center;
    private int centerX;

    private TextPaint valuePaint; // val的画笔
    private TextPaint hintPaint; // 画笔
    private TextPaint unitPaint;
    private Paint tickPaint;
    private Paint arcPaint;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running animation so no later frame writes fields or invalidates the detached
        // view.
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Labels are drawn first, so ticks and arc paint over any text they overlap.
        drawLabels(canvas);
        drawDial(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each axis goes through measureDimension: an exact spec is used as given, AT_MOST caps
        // the default at the spec, and UNSPECIFIED takes the default. With a 300 px default,
        // AT_MOST 250 yields 250.
        setMeasuredDimension(measureDimension(widthMeasureSpec, defaultSize),
                measureDimension(heightMeasureSpec, defaultSize));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The horizontal centre is kept as an int and reused for the tick x coordinates. The arc,
        // the labels and the tick y coordinates use `center` instead.
        centerX = (int) (w / 2.0F);

        // The thicker of the arc and tick strokes is subtracted twice from both the padded width
        // and the height.
        float strokeWidth = Math.max(arcWidth, tickWidth);
        int dialWidth = w - getPaddingLeft() - getPaddingRight();
        // The min is taken in int arithmetic, so halving truncates: a 400 x 400 view with no
        // padding and 15 px strokes gives min(370, 370) / 2 = 185.
        radius = Math.min(dialWidth - ((int) strokeWidth * 2), (h - getPaddingTop() -
                getPaddingBottom() - ((int) strokeWidth * 2))) / 2;
        center.x = w / 2;
        center.y = h / 2;

        // arcRect is a square centred on center with edges half a stroke outside radius; a radius
        // of 185 and a stroke of 15 give a half-side of 192.5.
        arcRect.left = center.x - radius - strokeWidth / 2F;
        arcRect.top = center.y - radius - strokeWidth / 2F;
        arcRect.right = center.x + radius + strokeWidth / 2F;
        arcRect.bottom = center.y + radius + strokeWidth / 2F;
        // getTextCenterOffset shifts each baseline so the glyph box, not the baseline, lands on
        // the target y: the value on the centre, the hint radius * labelRatio above it, the unit
        // the same distance below.
        valueY = center.y + getTextCenterOffset(valuePaint);
        hintY = center.y - radius * labelRatio + getTextCenterOffset(hintPaint);
        unitY = center.y + radius * labelRatio + getTextCenterOffset(unitPaint);
        // The arc colour is applied here rather than in initPaints.
        arcPaint.setColor(progressColor);

        Log.d(TAG, "onSizeChanged: 控件大小 = (" + w + ", " + h + ")圆心坐标 = " + center.toString() +
                ";圆半径 = " + radius + ";圆的外接矩形 = " + arcRect.toString());
        // Outer tick ends sit tickPadding beyond the truncated half-width of arcRect, and inner
        // ends sit tickLength further in. 192.5 truncates to 192, so the defaults give 212 and
        // 172.
        outerTickRadius = (int) (arcRect.width() / 2) + tickPadding;
        innerTickRadius = outerTickRadius - tickLength;
    }

    /**
     * 绘制刻度
     *
     * @param canvas
     */
    private void drawDial(Canvas canvas) {
        canvas.save();

        // The angular step between tick positions in radians; 100 segments give 3.6 degrees each.
        float angleGap = (float) (2 * Math.PI / segmentCount);

        float start = (float) (gapStart * Math.PI / 180);
        float end = (float) (gapEnd * Math.PI / 180);

        for (int i = 0; i < segmentCount; i++) {
            float angle = i * angleGap;
            // Angles run clockwise from 12 o'clock, since x adds sin and y subtracts cos. With the
            // 135 to 225 degree gap and 100 segments, i = 38 (136.8) through 62 (223.2) are
            // skipped, leaving 75 ticks and an opening at the bottom.
            if (angle > start && angle < end) continue;
            canvas.drawLine(centerX + (float) Math.sin(angle) * innerTickRadius,
                    center.y - (float) Math.cos(angle) * innerTickRadius,
                    centerX + (float) Math.sin(angle) * outerTickRadius,
                    center.y - (float) Math.cos(angle) * outerTickRadius, tickPaint);
        }

        // 旋转到进度条的初始角度
        canvas.rotate(startAngle, center.x, center.y);
        // The arc length in degrees is sweepAngle scaled by fraction: a sweep of 360 and a
        // fraction of 0.5 give 180.
        float progress = sweepAngle * fraction;
        // Canvas arc angles start at 3 o'clock and run clockwise. After the rotation by
        // startAngle, the arc begins 2 degrees past startAngle, so 270 starts it just after 12
        // o'clock.
        canvas.drawArc(arcRect, 2, progress, false, arcPaint);
        // Drops the rotation pushed after save, so later drawing on this canvas is not rotated.
        canvas.restore();
    }

    /**
     * 绘制文字
     *
     * @param canvas
     */
    private void drawLabels(Canvas canvas) {
        // String.format uses the default locale, which sets the decimal separator; precision 1
        // turns 37.26 into 37.3.
        canvas.drawText(String.format(format,
                value), center.x, valueY, valuePaint);
        if (hint != null) {
            canvas.drawText(hint.toString(), center.x, hintY, hintPaint);
        }
        if (unit != null) {
            canvas.drawText(unit.toString(), center.x, unitY, unitPaint);
        }
    }

    /**
     * 根据xml中的配置来创建画笔
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Used by measureDimension when the parent gives no exact size.
        defaultSize = dpToPx(context, 150);
        animator = new ValueAnimator();
        arcRect = new RectF();
        center = new Point();

        // Order matters: readAttributes fills the fields that initPaints copies into the paints,
        // and setValue needs maxValue and animTime from it.
        readAttributes(attrs);
        initPaints();
        setValue(value);
    }

    /**
     * 初始化画笔,画笔不能多次设置。否则会被覆盖
     */
    private void initPaints() {
        // 绘制hint的画笔
        hintPaint = new TextPaint();
        hintPaint.setAntiAlias(antiAlias);
        hintPaint.setTextSize(hintSize);
        hintPaint.setColor(hintColor);
        hintPaint.setTextAlign(Paint.Align.CENTER);

        // 绘制val的画笔
        valuePaint = new TextPaint();
        valuePaint.setAntiAlias(antiAlias);
        valuePaint.setTextSize(valueSize);
        valuePaint.setColor(valueColor);
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        unitPaint = new TextPaint();
        unitPaint.setAntiAlias(antiAlias);
        unitPaint.setTextSize(unitSize);
        unitPaint.setColor(unitColor);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(antiAlias);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        // 绘制刻度线的画笔
        tickPaint = new Paint();
        tickPaint.setAntiAlias(antiAlias);
        tickPaint.setColor(tickColor);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(tickWidth);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 属性值读取
     *
     * @param attrs form style
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);

        antiAlias = typedArray.getBoolean(R.styleable.CircleProgressBar_antiAlias, true);

        hint = typedArray.getString(R.styleable.CircleProgressBar_hint);
        hintColor = typedArray.getColor(R.styleable.CircleProgressBar_hintColor, Color.BLACK);
        // Dimension defaults here are raw pixels, not dp.
        hintSize = typedArray.getDimension(R.styleable.CircleProgressBar_hintSize, 15f);

        value = typedArray.getFloat(R.styleable.CircleProgressBar_value, 50);
        // With the defaults of value 50 and maxValue 50, the gauge animates to full.
        maxValue = typedArray.getFloat(R.styleable.CircleProgressBar_maxValue, 50f);
        precision = typedArray.getInt(R.styleable.CircleProgressBar_precision, 0);
        format = buildFormat(precision);
        valueColor = typedArray.getColor(R.styleable.CircleProgressBar_valueColor, Color.TRANSPARENT);
        valueSize = typedArray.getDimension(R.styleable.CircleProgressBar_valueSize, 15f);

        unit = typedArray.getString(R.styleable.CircleProgressBar_unit);
        unitColor = typedArray.getColor(R.styleable.CircleProgressBar_unitColor, Color.BLACK);
        unitSize = typedArray.getDimension(R.styleable.CircleProgressBar_unitSize, 30f);

        arcWidth = typedArray.getDimension(R.styleable.CircleProgressBar_arcWidth, 15f);
        startAngle = typedArray.getFloat(R.styleable.CircleProgressBar_startAngle, 270f);
        sweepAngle = typedArray.getFloat(R.styleable.CircleProgressBar_sweepAngle, 360f);
        // A start of exactly 270 collapses the gap so every tick is drawn; any other start keeps
        // 135 to 225.
        if (startAngle == 270f) {
            gapStart = 270;
            gapEnd = 270;
        }
        // 整个刻度
        tickColor = typedArray.getColor(R.styleable.CircleProgressBar_dialColor, Color.WHITE);
        // 刻度进度
        progressColor = typedArray.getColor(R.styleable.CircleProgressBar_arcColor, Color.RED);
        tickWidth = typedArray.getDimension(R.styleable.CircleProgressBar_dialWidth, 15F);
        labelRatio = typedArray.getFloat(R.styleable.CircleProgressBar_textOffsetPercentInRadius, 0.33f);

        // Milliseconds; the 10 ms default makes a change appear almost at once.
        animTime = typedArray.getInt(R.styleable.CircleProgressBar_animTime, 10);

        segmentCount = typedArray.getInteger(R.styleable.CircleProgressBar_divisionCount, segmentCount);
        tickPadding = typedArray.getInteger(R.styleable.CircleProgressBar_markPadding, tickPadding);
        tickLength = typedArray.getDimension(R.styleable.CircleProgressBar_divisionLength, tickLength);
        // Recycled only after the last read; nothing may be read from typedArray after this.
        typedArray.recycle();
    }

    private float getTextCenterOffset(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative and descent positive, so half their difference moves the baseline
        // down until the glyph box is centred on y. An ascent of -28 and a descent of 7 give 10.5.
        return (Math.abs(fontMetrics.ascent) - fontMetrics.descent) / 2;
    }

    /**
     * 启动动画
     */
    private void animateTo(float start, float end, long duration) {
        // A new animator replaces the field on every call; the one still running stops first, so
        // only the new one moves fraction and value.
        animator.cancel();
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                fraction = (Float) valueAnimator.getAnimatedValue();
                // value is recomputed from the current maxValue on every frame.
                value = fraction * maxValue;
                invalidate();
            }
        });
        animator.start();
    }

    static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel on both sides of zero: 150 dp at density 2.625 is 393.75,
        // giving 394, and -1.2 becomes -1.
        return (int) (dp * scale + (dp >= 0 ? 0.5f : -0.5f));
    }

    /**
     * 设置仪表盘的值
     *
     * @param val
     */
    public void setValue(float val) {
        float clampedValue;
        // Only values above maxValue are clamped; lower ones, negatives included, pass through.
        // With maxValue 100, setValue(150) targets fraction 1 and the value ends at 100.
        if (val > maxValue) {
            clampedValue = maxValue;
        } else {
            clampedValue = val;
        }
        float newFraction = clampedValue / maxValue;
        // Starts from wherever fraction stands now, even mid-animation, so a new target carries on
        // from the drawn position.
        animateTo(this.fraction, newFraction, animTime); // 从上次的位置到目标位置
    }

    static String buildFormat(int precision) {
        return "%." + precision + "f";
    }

    private static int measureDimension(int measureSpec, int defaultSize) {
        final int size;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // match_parent or size in dp
            size = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // wrap_content
            size = Math.min(defaultSize, specSize);
        } else {
            size = defaultSize;
        }
        return size;
    }

    /**
     * 圆环进度条动画时长
     */
    public long getAnimTime() {
        return animTime;
    }

    /**
     * 中间提示信息
     */
    public CharSequence getHint() {
        return hint;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public int getPrecision() {
        return precision;
    }

    public CharSequence getUnit() {
        return unit;
    }

    public float getValue() {
        return value;
    }

    /**
     * Affects only animations started by later setValue calls.
     */
    public void setAnimTime(long animTime) {
        this.animTime = animTime;
    }

    public void setHint(CharSequence hint) {
        // No invalidate is issued, so the new text appears on the next redraw.
        this.hint = hint;
    }

    public void setMaxValue(float maxValue) {
        // Neither restarts the animation nor invalidates; the new maximum enters value and
        // fraction only on a later frame or setValue.
        this.maxValue = maxValue;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
        // The new digit count shows on the next redraw.
        this.format = buildFormat(precision);
    }

    public void setUnit(CharSequence unit) {
        this.unit = unit;
    }
}
