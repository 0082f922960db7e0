/*
 * Draws a rounded card with one row per TimerInfo, and each row holds a coloured progress ring,
 * the remaining time and the exercise name clipped to fit. updateTimers swaps in the list, shows
 * or hides the view and requests layout. A main-looper ticker redraws every 100 ms so rings and
 * times keep moving between updates, and destroy stops it. onMeasure and onDraw both call
 * computeWidth, so the measured size and the drawn card agree. All times come from
 * SystemClock.elapsedRealtime and are passed to TimerInfo.
 */
package com.qualenia.resonance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class FloatingTimerView extends View {

    private final Paint ringP;
    private final Paint bgRingP;
    private final Paint timeP;
    private final Paint labelP;
    private final Paint bgP;
    private final Paint borderP;
    /**
     * Row colours are picked by row index modulo the list size, so the seventh row reuses the
     * first colour.
     */
    private final List<Integer> colors;
    /**
     * These dp defaults are replaced by pixel values in the constructor.
     */
    private float rowH = 56f;
    private float ringR = 20f;
    private float padH = 12f;
    private float padV = 8f;
    private float maxW = 300f;
    private float density = 1f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This flag guards against starting the ticker twice and ends the repost loop once it is
     * cleared.
     */
    private boolean tickerRunning = false;
    // Redraws every 100 ms while the ticker is running
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (FloatingTimerView.this.tickerRunning) {
                FloatingTimerView.this.invalidate();
                FloatingTimerView.this.handler.postDelayed(this, 100L);
            }
        }
    };
    /**
     * The list starts empty, so the view measures 0 by 0 until updateTimers is called.
     */
    private List<TimerInfo> timers = CollectionsKt.emptyList();
    /**
     * Ticking starts as soon as the view is built, so destroy must be called to stop the handler
     * from reposting forever.
     */
    public FloatingTimerView(Context context) {
        super(context);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.ringP = paint;
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(Color.parseColor("#33222222"));
        this.bgRingP = paint2;
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setFakeBoldText(true);
        paint3.setTypeface(Typeface.MONOSPACE);
        this.timeP = paint3;
        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint4.setColor(Color.parseColor("#444444"));
        this.labelP = paint4;
        Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint5.setColor(Color.parseColor("#F8FFFFFF"));
        paint5.setStyle(Paint.Style.FILL);
        this.bgP = paint5;
        Paint paint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint6.setStyle(Paint.Style.STROKE);
        paint6.setStrokeWidth(1f);
        paint6.setColor(Color.parseColor("#44000000"));
        this.borderP = paint6;
        this.colors = ArraysKt.asList(new Integer[]{Color.parseColor("#2196F3"), Color.parseColor("#E53935"), Color.parseColor("#43A047"), Color.parseColor("#FB8C00"), Color.parseColor("#8E24AA"), Color.parseColor("#00ACC1")});
        // Density converts dp to pixels; at density 2, rowH becomes 112 px, ringR 40 px and maxW
        // 600 px.
        float f = context.getResources().getDisplayMetrics().density;
        this.density = f;
        this.rowH = 56f * f;
        this.ringR = 20f * f;
        this.padH = 12f * f;
        this.padV = 8f * f;
        this.maxW = 300f * f;
        this.ringP.setStrokeWidth(3.5f * f);
        this.bgRingP.setStrokeWidth(3.5f * this.density);
        this.timeP.setTextSize(20f * this.density);
        this.labelP.setTextSize(16f * this.density);
        startTicker();
    }

    /**
     * Removes one character at a time until the text plus "..." fits width f. A width of zero or
     * less returns the text unchanged. Trimming stops at one character even if the result still
     * overflows.
     */
    private final String clipText(String str, float f) {
        if (f <= 0.0f || this.labelP.measureText(str) <= f) {
            return str;
        }
        String str2 = str;
        while (str2.length() > 1 && this.labelP.measureText(str2 + "...") > f) {
            str2 = str2.substring(0, str2.length() - 1);
        }
        return str2 + "...";
    }

    /**
     * Each row's width is padH + ring diameter + 8dp + time width + 8dp + min(label width, label
     * cap) + padH, and the widest row wins. At density 1 the cap is 300 − 24 − 40 − 100 = 136. A
     * 60 px time with a 200 px label gives 120 + 144 + 12 = 276.
     */
    private final float computeWidth(long nowMs) {
        Float max;
        Iterator<TimerInfo> it = timers.iterator();
        if (!it.hasNext()) {
            max = null;
        } else {
            TimerInfo timerInfo = it.next();
            float fMeasureText = this.timeP.measureText(TimerForegroundService.Companion.fmtTime(timerInfo.remainingSeconds(nowMs))) + this.padH + (this.ringR * 2.0f) + (this.density * 8.0f);
            float fMeasureText2 = (this.density * 8.0f) + Math.min(this.labelP.measureText(timerInfo.getExerciseName()), (this.maxW - (this.padH * 2.0f)) - (this.ringR * 2.0f) - (this.density * 100.0f));
            float rowWidth = fMeasureText + fMeasureText2 + this.padH;
            while (it.hasNext()) {
                TimerInfo timerInfo2 = it.next();
                float fMeasureText3 = this.timeP.measureText(TimerForegroundService.Companion.fmtTime(timerInfo2.remainingSeconds(nowMs))) + this.padH + (this.ringR * 2.0f) + (this.density * 8.0f);
                float fMeasureText4 = (this.density * 8.0f) + Math.min(this.labelP.measureText(timerInfo2.getExerciseName()), (this.maxW - (this.padH * 2.0f)) - (this.ringR * 2.0f) - (this.density * 100.0f));
                float rowWidth2 = fMeasureText3 + fMeasureText4 + this.padH;
                if (rowWidth < rowWidth2) {
                    rowWidth = rowWidth2;
                }
            }
            max = Float.valueOf(rowWidth);
        }
        // The widest row is clamped to between 100dp and maxW; an empty list gives 200dp.
        return max != null ? RangesKt.coerceIn(max.floatValue(), this.density * 100.0f, this.maxW) : this.density * 200.0f;
    }

    private final void startTicker() {
        if (this.tickerRunning) return;
        this.tickerRunning = true;
        // Removing callbacks first leaves exactly one pending tick.
        this.handler.removeCallbacks(this.tickRunnable);
        this.handler.post(this.tickRunnable);
    }

    public final void destroy() {
        // Clearing the flag also stops a tick that is already running from posting again.
        this.tickerRunning = false;
        this.handler.removeCallbacks(this.tickRunnable);
    }

    @Override 
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.timers.isEmpty()) {
            // Reading the clock once gives the width and every row the same instant.
            long jElapsedRealtime = SystemClock.elapsedRealtime();
            // Height is both vertical paddings plus one rowH per timer; at density 1, three timers
            // give 16 + 168 = 184.
            float fSize = this.padV * 2 + (this.timers.size() * this.rowH);
            float totalWidth = computeWidth(jElapsedRealtime);
            canvas.drawRoundRect(0.0f, 0.0f, totalWidth, fSize, 14.0f * this.density, 14.0f * this.density, this.bgP);
            // The border uses the same rect and radii as the fill, so it traces the card's edge.
            canvas.drawRoundRect(0.0f, 0.0f, totalWidth, fSize, 14.0f * this.density, 14.0f * this.density, this.borderP);
            Iterator<TimerInfo> it = this.timers.iterator();
            int i = 0;
            while (it.hasNext()) {
                TimerInfo timerInfo = it.next();
                // cy is the vertical centre of row i, which is used for both the ring and the
                // text.
                float cy = this.padV + (i * this.rowH) + (this.rowH / 2.0f);
                float f = this.padH + this.ringR;
                int iIntValue = this.colors.get(i % this.colors.size()).intValue();
                canvas.drawCircle(f, cy, this.ringR, this.bgRingP);
                this.ringP.setColor(iIntValue);
                // The arc starts at 12 o'clock (−90°) and sweeps clockwise in proportion to
                // progress, so 0.25 sweeps 90°.
                canvas.drawArc(f - this.ringR, cy - this.ringR, f + this.ringR, cy + this.ringR, -90.0f, (float) timerInfo.progress(jElapsedRealtime) * 360.0f, false, this.ringP);
                String strFmtTime = TimerForegroundService.Companion.fmtTime(timerInfo.remainingSeconds(jElapsedRealtime));
                this.timeP.setColor(iIntValue);
                // The 6dp baseline shift roughly centres the text on the ring.
                canvas.drawText(strFmtTime, f + this.ringR + (this.density * 8.0f), cy + (this.density * 6.0f), this.timeP);
                this.labelP.setColor(Color.parseColor("#444444"));
                float fMeasureText = f + this.ringR + (this.density * 8.0f) + this.timeP.measureText(strFmtTime) + (this.density * 8.0f);
                // The label gets the space left between the end of the time text and the right
                // padding.
                float f2 = (totalWidth - fMeasureText) - this.padH;
                canvas.drawText(clipText(timerInfo.getExerciseName(), f2), fMeasureText, cy + (this.density * 6.0f), this.labelP);
                i++;
            }
        }
    }

    @Override 
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (this.timers.isEmpty()) {
            width = 0;
        } else {
            width = (int) computeWidth(SystemClock.elapsedRealtime());
        }
        setMeasuredDimension(width, this.timers.isEmpty() ? 0 : (int) ((this.timers.size() * this.rowH) + (this.padV * 2)));
    }

    public final void updateTimers(List<TimerInfo> list) {
        // The list is stored without copying.
        this.timers = list;
        // An empty list is GONE, so it takes up no space.
        setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        // A layout is needed because the row count and text widths change the measured size.
        requestLayout();
        invalidate();
    }
}
