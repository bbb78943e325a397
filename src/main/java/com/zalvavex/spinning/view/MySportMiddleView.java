/*
 * Draws a small line chart of distance records for a week, a month or a year, chosen by the type
 * string. One of the initMySportMiddleView overloads stores the type, the records and the label
 * text, computes the largest distance into maxValue, and requests a redraw. onDraw reads those
 * fields and draws a baseline, the date labels and a curve through one point per day or month, up
 * to the current day or month. A point's height comes from getValue scaled against maxValue, or
 * sits one text line above the bottom when that slot has no record. drawscrollline strokes the
 * curve, and drawscrollBottom builds the filled area beneath it and marks its last point.
 */
package com.zalvavex.spinning.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zalvavex.spinning.R;
import com.zalvavex.spinning.bean.History_InSide;
import com.zalvavex.spinning.unit.CalenderUtil;
import com.zalvavex.spinning.unit.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/*******************
 * 根据提供的日期类型绘图
 */
public class MySportMiddleView extends View {
    private String TAG = "MySportMiddleView";
    private Context mContext;
    /**
     * Selects the onDraw branch: "week", "month" or "year". Any other non-empty value draws only
     * the baseline, and an empty or null value draws nothing.
     */
    private String type;
    private Paint mPaint;
    private Resources resources;
    /**
     * The label drawn at the bottom left by the month and year branches. The week branch does not
     * draw it.
     */
    private String content = "2016";
    /**
     * Numeric strings set only by the four-argument overload and parsed by the month branch, which
     * needs both of them.
     */
    private String year, month;
    /**
     * The records to plot, read in list order; each must have a dash-separated date and an integer
     * distance string.
     */
    private ArrayList<History_InSide> arrayList = new ArrayList<History_InSide>();
    /**
     * Refreshed from the measured size at the start of every onDraw; getValue and drawscrollBottom
     * read heightAll during that same draw.
     */
    private int heightAll, widthAll;
    /**
     * The largest distance found by getMaxArrayList; -1 for an empty list.
     */
    private int maxValue;
    private Calendar calendar;

    public MySportMiddleView(Context context) {
        this(context, null);
    }

    public MySportMiddleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // resources is assigned in this constructor, which the other two call, and onDraw and the
        // year/month overload read it.
        mContext = context;
        resources = mContext.getResources();
        //初始化画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(resources.getColor(R.color.sport_middle));
    }

    public MySportMiddleView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        this(context, attrs);

    }

    /**
     * Changes only the type and label, so the previous records, maxValue, year and month stay in
     * effect for the next draw.
     */
    public void initMySportMiddleView(String type, String date) {
        this.content = date;
        this.type = type;

        invalidate();
    }

    /**
     * Does not set year or month, so the "month" type still needs them from an earlier call to the
     * four-argument overload.
     */
    public void initMySportMiddleView(String type, ArrayList<History_InSide> arrayList, String date) {
        this.type = type;
        this.arrayList = arrayList;
        this.content = date;

        // maxValue must be recomputed before the redraw because getValue divides by it.
        getMaxArrayList();

        invalidate();
    }

    public void initMySportMiddleView(String type, ArrayList<History_InSide> arrayList, String year, String month) {
        this.type = type;
        this.arrayList = arrayList;
        this.year = year;
        this.month = month;
        // Integer.parseInt throws NumberFormatException if month is not a plain integer.
        this.content = getMonthName(Integer.parseInt(month)) + resources.getString(R.string.month);

        getMaxArrayList();
        invalidate();
    }

    /**
     * onDraw creates a Paint, Path, Drawable and Shader on every draw, which lint flags as
     * DrawAllocation.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        int widthspe = 0;
        widthAll = getMeasuredWidth();
        heightAll = getMeasuredHeight();
        // Replaces the paint built in the constructor, so every draw starts from a fresh paint
        // with a 25 px text size and the default color until one is set.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(25);
        String sport_zero = resources.getString(R.string.sport_zero);
        if (!TextUtils.isEmpty(type)) {
            Path path = new Path();
            mPaint.setColor(resources.getColor(R.color.sport_middle));
            // The baseline sits 30 px above the bottom edge. The fill under each curve stops at
            // heightAll - 35, just above it.
            int line = heightAll - 30;
            canvas.drawLine(0, line, widthAll, line, mPaint);
            mPaint.setShader(null);
            // A fresh Calendar on each draw gives the current day, month and year that decide
            // where each curve ends.
            calendar = Calendar.getInstance();
            switch (type) {
                case "week":
                    Log.i(TAG, "week");

                    // 点间距
                    widthspe = 60;
                    //背景
                    Drawable higtort_d_week = resources.getDrawable(R.drawable.histort_history);
                    Bitmap bit_week = ((BitmapDrawable) higtort_d_week).getBitmap();

                    // Starts the seven 60 px slots 3.5 slots left of center. With widthAll 720
                    // this gives 360 - 210 = 150.
                    int ml_x_week = widthAll / 2 - (int) (3.5 * widthspe);
                    int ml_y = heightAll - 33;
                    //日期文字
                    int date_y = heightAll - 3;
                    // Calendar numbering, with Sunday 1 through Saturday 7, so Monday's slot 0 is
                    // matched by 2 and Sunday's slot 6 by 1.
                    int dayOfWeek = getWeekday();
                    Log.i(TAG, "dayOfWeek=" + dayOfWeek);
                    String today = resources.getString(R.string.today);
                    String mondaystr = resources.getString(R.string.monday);
                    String tuesdaystr = resources.getString(R.string.tuesday);
                    String wednesdaystr = resources.getString(R.string.wednesday);
                    String thursdaystr = resources.getString(R.string.thursday);
                    String fridaystr = resources.getString(R.string.friday);
                    String saturdaystr = resources.getString(R.string.saturday);
                    String sundaystr = resources.getString(R.string.sunday);
                    // Label centers sit 0.4 of the bitmap width right of ml_x_week, the same
                    // offset the points use, so each day name centers over its point.
                    float datewidth = (float) (ml_x_week + bit_week.getWidth() * 0.8 / 2);

                    if (dayOfWeek != 2) {
                        canvas.drawText(mondaystr, datewidth - mPaint.measureText(mondaystr) / 2, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2, date_y,
                                mPaint);
                    }

                    if (dayOfWeek != 3) {
                        canvas.drawText(tuesdaystr, datewidth - mPaint.measureText(tuesdaystr) / 2 + widthspe, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2 + widthspe, date_y,
                                mPaint);
                    }

                    if (dayOfWeek != 4) {
                        canvas.drawText(wednesdaystr, datewidth - mPaint.measureText(wednesdaystr) / 2 + widthspe * 2, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2 + widthspe * 2, date_y,
                                mPaint);
                    }
                    if (dayOfWeek != 5) {
                        canvas.drawText(thursdaystr, datewidth - mPaint.measureText(thursdaystr) / 2 + widthspe * 3, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2 + widthspe * 3, date_y,
                                mPaint);
                    }
                    if (dayOfWeek != 6) {
                        canvas.drawText(fridaystr, datewidth - mPaint.measureText(fridaystr) / 2 + widthspe * 4, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2 + widthspe * 4, date_y,
                                mPaint);
                    }
                    if (dayOfWeek != 7) {
                        canvas.drawText(saturdaystr, datewidth - mPaint.measureText(mondaystr) / 2 + widthspe * 5, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2 + widthspe * 5, date_y,
                                mPaint);
                    }
                    if (dayOfWeek != 1) {
                        canvas.drawText(sundaystr, datewidth - mPaint.measureText(mondaystr) / 2 + widthspe * 6, date_y,
                                mPaint);
                    } else {
                        canvas.drawText(today, datewidth - mPaint.measureText(today) / 2 + widthspe * 6, date_y,
                                mPaint);
                    }


                    canvas.drawText(sport_zero, widthAll - mPaint.measureText(sport_zero), ml_y, mPaint);


                    Point[] ps_Week = new Point[7];

                    Paint.FontMetrics fmweek = mPaint.getFontMetrics();
                    // The height used for slots with no record: one text line, ascent to descent,
                    // above the bottom edge.
                    int heightweek = (int) (heightAll - Math.ceil(fmweek.descent - fmweek.ascent));

                    // countWeek is the slot of the last matched record and countWeekCount is the
                    // index of the next unread record. Both stay 0 for an empty list.
                    int countWeek = 0;
                    int countWeekCount = 0;
                    for (int i = 0; i < 7; i++) {
                        // Once every record is used, this slot gets the empty height and the scan
                        // stops. Later slots stay null until the fill-up loop below.
                        if (arrayList.size() == countWeekCount) {
                            int pointWeek = (int) (i * widthspe + ml_x_week + bit_week.getWidth() * 0.4);
                            ps_Week[i] = new Point(pointWeek, heightweek);
                            break;
                        }
                        // A record belongs to slot i when dayForWeek returns i + 1. The list must
                        // be in ascending day order, because an unmatched record is not skipped
                        // and holds back the ones after it.
                        int dayWeek = CalenderUtil.dayForWeek(arrayList.get(countWeekCount).getDate());
                        if (i + 1 == dayWeek) {
                            int pointWeek = (int) (i * widthspe + ml_x_week + bit_week.getWidth() * 0.4);
                            // Example: with heightAll 300, maxValue 10 and distance 5, getValue
                            // gives 132 and va becomes 157, so the point's y is 143.
                            int va = getValue(arrayList.get(countWeekCount).getDistance());
                            va = va + 25;
                            ps_Week[i] = new Point(pointWeek, heightAll - va);
                            countWeek = i;
                            countWeekCount++;
                        } else {
                            int pointWeek = (int) (i * widthspe + ml_x_week + bit_week.getWidth() * 0.4);
                            ps_Week[i] = new Point(pointWeek, heightweek);
                        }
                    }

                    // 一周从周一开始，周日为第 7 天
                    int dayOfWeekNow = calendar.get(Calendar.DAY_OF_WEEK);
                    // On a Wednesday DAY_OF_WEEK is 4, so the curve has 3 points (Monday to
                    // Wednesday). On a Sunday it has all 7.
                    Point[] ps_WeekOver = new Point[dayOfWeekNow == Calendar.SUNDAY ? 7 : dayOfWeekNow - 1];
                    // Slots 0..countWeek are all non-null here, because the scan set every slot it
                    // visited.
                    for (int i = 0; i < countWeek + 1; i++) {
                        ps_WeekOver[i] = ps_Week[i];
                    }
                    // Pads the days after the last record up to today with points at the empty
                    // height, so the curve reaches today.
                    if (ps_WeekOver.length > countWeek + 1) {
                        for (int i = countWeek + 1; i < ps_WeekOver.length; i++) {
                            int pointWeek = (int) (i * widthspe + ml_x_week + bit_week.getWidth() * 0.4);
                            ps_WeekOver[i] = new Point(pointWeek, heightweek);
                        }
                    }

                    mPaint.setStyle(Paint.Style.STROKE);

                    mPaint.setStrokeWidth(2.5f);
                    // A curve needs at least two points; with one point nothing is stroked or
                    // filled.
                    if (ps_WeekOver.length > 1)
                        drawscrollline(ps_WeekOver, canvas, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);


                    Log.i(TAG, "poins_Week.length=" + ps_WeekOver.length);
                    if (ps_WeekOver.length > 1)
                        path = drawscrollBottom(ps_WeekOver, canvas, mPaint, path);
                    // Closes the area that drawscrollBottom ended back at the first point's x. For
                    // a single point the path is still empty.
                    path.close();
                    mPaint.setColor(Color.BLUE);
                    mPaint.setAlpha(50);
                    // A vertical gradient from transparent at the fill's bottom edge to blue at
                    // the top, at alpha 50. MIRROR repeats it outside that span.
                    Shader mShader_day = new LinearGradient(widthAll / 2, heightAll - 35, widthAll / 2, 0, new int[]{resources.getColor(R.color.transparent), Color.BLUE}, null, Shader.TileMode.MIRROR);
                    mPaint.setShader(mShader_day);
                    canvas.drawPath(path, mPaint);
                    break;
                case "year":
                    // 点间距
                    widthspe = 40;
                    //背景
                    Drawable higtort_d_year = resources.getDrawable(R.drawable.histort_history);
                    Bitmap bit_year = ((BitmapDrawable) higtort_d_year).getBitmap();

                    int ml_y_year = heightAll - 33;
                    //日期文字
                    int date_x_year = widthAll / 2 - 6 * widthspe;
                    int date_y_year = heightAll;
                    mPaint.setStyle(Paint.Style.STROKE);
                    //日期
                    canvas.drawText(content, 0, date_y_year, mPaint);

                    String sport_three = resources.getString(R.string.sport_three);
                    String sport_six = resources.getString(R.string.sport_six);
                    String sport_nine = resources.getString(R.string.sport_nine);
                    String sport_eleven = resources.getString(R.string.sport_eleven);


                    // Each label is centered on a slot. This one, at -3 spacings, lines up with i
                    // = 2 (month 3), and the next three line up with months 6, 9 and 12.
                    canvas.drawText(sport_three, widthAll / 2 + (int) (bit_year.getWidth() * 0.6) - 3 * widthspe - mPaint.measureText(sport_three) / 2, date_y_year - 3,
                            mPaint);

                    canvas.drawText(sport_six, widthAll / 2 + (int) (bit_year.getWidth() * 0.6) - mPaint.measureText(sport_six) / 2, date_y_year - 3,
                            mPaint);
                    canvas.drawText(sport_nine, widthAll / 2 + (int) (bit_year.getWidth() * 0.6) + 3 * widthspe - mPaint.measureText(sport_nine) / 2, date_y_year - 3,
                            mPaint);

                    canvas.drawText(sport_eleven, widthAll / 2 + (int) (bit_year.getWidth() * 0.6) + 6 * widthspe - mPaint.measureText(sport_eleven) / 2, date_y_year - 3,
                            mPaint);
                    // The zero label is right-aligned 33 px above the bottom edge, next to the
                    // baseline.
                    canvas.drawText(sport_zero, widthAll - mPaint.measureText(sport_zero), ml_y_year, mPaint);


                    mPaint.getFontMetrics();

                    Point[] ps_year = new Point[12];
                    Paint.FontMetrics fmyear = mPaint.getFontMetrics();
                    int heightyear = (int) (heightAll - Math.ceil(fmyear.descent - fmyear.ascent));
                    // The slot of the last matched month; -1 while none matched, so the fill-up
                    // loop below starts at slot 0 for an empty list.
                    int countYear = -1;
                    int countYearCount = 0;
                    for (int i = 0; i < 12; i++) {
                        if (arrayList.size() == countYearCount) {
                            break;
                        }
                        // The month is the second dash-separated field of the date, so a field of
                        // 05 gives 5 and fills slot 4. Records must be in ascending month order,
                        // as in the week scan.
                        int recordMonth = Integer.parseInt(arrayList.get(countYearCount).getDate().split("-")[1]);

                        if (i + 1 == recordMonth) {
                            int pointYear = (int) ((i + 1) * widthspe + date_x_year + bit_year.getWidth() * 0.6);
                            int va = getValue(arrayList.get(countYearCount).getDistance());
                            va = va + 25;
                            ps_year[i] = new Point(pointYear, heightAll - va);
                            countYear = i;
                            countYearCount++;
                        } else {
                            int pointYear = (int) ((i + 1) * widthspe + date_x_year + bit_year.getWidth() * 0.6);
                            ps_year[i] = new Point(pointYear, heightyear);
                        }
                    }
                    LogUtil.i(TAG, "!!" + (1 + calendar.get(Calendar.MONTH)));
                    // Calendar.MONTH counts from 0, so in the fifth month the curve has 5 points.
                    // The length comes from today's month whatever year the label shows.
                    Point[] poins_yearOver = new Point[(1 + calendar.get(Calendar.MONTH))];
                    for (int i = 0; i < countYear + 1; i++) {
                        poins_yearOver[i] = ps_year[i];
                    }
                    // Pads the months from the last record up to the current month with points at
                    // the empty height.
                    if (poins_yearOver.length > countYear + 1) {
                        for (int i = countYear + 1; i < poins_yearOver.length; i++) {
                            int pointYear = (int) ((i + 1) * widthspe + date_x_year + bit_year.getWidth() * 0.6);
                            poins_yearOver[i] = new Point(pointYear, heightyear);
                        }
                    }
                    mPaint.setStyle(Paint.Style.STROKE);

                    mPaint.setStrokeWidth(2.5f);
                    //圆点线
                    if (poins_yearOver.length > 1)
                        drawscrollline(poins_yearOver, canvas, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);

                    Log.i(TAG, "poinspoinspoins=" + poins_yearOver.length);
                    if (poins_yearOver.length > 1)
                        path = drawscrollBottom(poins_yearOver, canvas, mPaint, path);
                    path.close();
                    mPaint.setColor(Color.BLUE);
                    mPaint.setAlpha(50);
                    Shader mShader = new LinearGradient(widthAll / 2, heightAll - 35, widthAll / 2, 0, new int[]{resources.getColor(R.color.transparent), Color.BLUE}, null, Shader.TileMode.MIRROR);
                    mPaint.setShader(mShader);
                    canvas.drawPath(path, mPaint);
                    break;
                case "month":
                    // 点间距
                    widthspe = 20;
                    //背景
                    Drawable higtort_d_month = resources.getDrawable(R.drawable.histort_history);
                    Bitmap bit_month = ((BitmapDrawable) higtort_d_month).getBitmap();
                    //当月的所有天数
                    int dayNum = getMonthDays(Integer.parseInt(year), Integer.parseInt(month));
                    // Integer division centers the days. With 31 days, 31 / 2 * 20 = 300, so the
                    // first slot starts 300 px left of center.
                    int width_month = dayNum / 2 * widthspe;
                    int ml_y_month = heightAll - 33;
                    //日期文字
                    int date_x_month = widthAll / 2 - width_month;
                    int date_y_month = heightAll - 3;
                    mPaint.setStyle(Paint.Style.STROKE);

                    // The label anchor is offset 0.2 of the bitmap width, half the 0.4 offset the
                    // points use.
                    float datewidth_month = (float) (date_x_month + bit_month.getWidth() * 0.4 / 2);
                    //日期

                    canvas.drawText(content, 0, date_y_month, mPaint);
                    // Fixed day numbers, placed at 5, 12, 19 and 27 spacings from datewidth_month.
                    String three_month = "6";
                    String six_month = "13";
                    String nine_month = "20";
                    String eleven_month = "27";
                    canvas.drawText(three_month, datewidth_month - mPaint.measureText(three_month) / 2 + 5 * widthspe, date_y_month,
                            mPaint);

                    canvas.drawText(six_month, datewidth_month - mPaint.measureText(six_month) / 2 + 12 * widthspe, date_y_month,
                            mPaint);
                    canvas.drawText(nine_month, datewidth_month - mPaint.measureText(nine_month) / 2 + 19 * widthspe, date_y_month,
                            mPaint);

                    canvas.drawText(eleven_month, datewidth_month - mPaint.measureText(eleven_month) / 2 + 27 * widthspe, date_y_month,
                            mPaint);
                    canvas.drawText(sport_zero, widthAll - mPaint.measureText(sport_zero), ml_y_month, mPaint);


                    // Recomputes the same day count as dayNum. getMonthDays returns -1 for a month
                    // outside 1–12, and a negative array size throws.
                    int dayOfMonth = getMonthDays(Integer.parseInt(year), Integer.parseInt(month));

                    LogUtil.i(TAG, "year=" + year + ",month=" + month + ",dayOfMonth=" + dayOfMonth);

                    Point[] ps_month = new Point[dayOfMonth];
                    Paint.FontMetrics fmmonth = mPaint.getFontMetrics();
                    int heightmonth = (int) (heightAll - Math.ceil(fmmonth.descent - fmmonth.ascent));
                    // The slot of the last matched day; -1 while none matched, as in the year branch.
                    int countMonth = -1;
                    int countMonthCount = 0;
                    // With no records, countMonth stays -1 and every point comes from the fill-up
                    // loop below at the empty height.
                    if (arrayList != null && arrayList.size() > 0) {
                        // The scan runs only up to the day of the last record, so the list must
                        // end with its latest day.
                        String date = arrayList.get(arrayList.size() - 1).getDate();
                        int num = Integer.parseInt(date.split("-")[2]);
                        for (int i = 0; i < num; i++) {
                            if (arrayList.size() == countMonthCount) {
                                int pointMonth = (int) (i * widthspe + date_x_month + bit_month.getWidth() * 0.4);
                                ps_month[countMonthCount] = new Point(pointMonth, heightmonth);
                                break;
                            }
                            // The day is the third dash-separated field, so a field of 09 is
                            // matched when i is 8.
                            int recordDay = Integer.parseInt(arrayList.get(countMonthCount).getDate().split("-")[2]);
                            Log.i(TAG, "day=" + recordDay);
                            if (i + 1 == recordDay) {
                                int pointMonth = (int) (i * widthspe + date_x_month + bit_month.getWidth() * 0.4);
                                int va = getValue(arrayList.get(countMonthCount).getDistance());
                                va = va + 25;
                                ps_month[i] = new Point(pointMonth, heightAll - va);
                                countMonth = i;
                                countMonthCount++;
                            } else {
                                int pointMonth = (int) (i * widthspe + date_x_month + bit_month.getWidth() * 0.4);
                                ps_month[i] = new Point(pointMonth, heightmonth);
                            }
                        }
                    }
                    LogUtil.i(TAG, "!!" + (calendar.get(Calendar.DAY_OF_MONTH)));
                    // The curve ends at today's day in the current month and at the last day in an
                    // earlier one.
                    Point[] poins_monthOver = new Point[calendar.get(Calendar.YEAR) == Integer.parseInt(year)
                            && calendar.get(Calendar.MONTH) + 1 == Integer.parseInt(month)
                            ? calendar.get(Calendar.DAY_OF_MONTH) : dayOfMonth];
                    for (int i = 0; i < countMonth + 1; i++) {
                        poins_monthOver[i] = ps_month[i];
                    }
                    // Pads the days after the last record up to today (or to the month's end) with
                    // points at the empty height.
                    if (poins_monthOver.length > countMonth + 1) {
                        for (int i = countMonth + 1; i < poins_monthOver.length; i++) {
                            int pointMonth = (int) ((i + 1) * widthspe + date_x_month + bit_month.getWidth() * 0.4);
                            poins_monthOver[i] = new Point(pointMonth, heightmonth);
                        }
                    }
                    mPaint.setStyle(Paint.Style.STROKE);

                    mPaint.setStrokeWidth(2.5f);

                    if (poins_monthOver.length > 1)
                        drawscrollline(poins_monthOver, canvas, mPaint);
                    mPaint.setStyle(Paint.Style.FILL);


                    if (poins_monthOver.length > 1)
                        path = drawscrollBottom(poins_monthOver, canvas, mPaint, path);
                    path.close();
                    mPaint.setColor(Color.BLUE);
                    mPaint.setAlpha(50);
                    Shader mShader_month = new LinearGradient(widthAll / 2, heightAll - 35, widthAll / 2, 0, new int[]{resources.getColor(R.color.transparent), Color.BLUE}, null, Shader.TileMode.MIRROR);
                    mPaint.setShader(mShader_month);
                    canvas.drawPath(path, mPaint);
                    break;

            }
            super.onDraw(canvas);

        } else {
            super.onDraw(canvas);
        }

    }

    /**
     * Strokes each pair of neighbours as its own cubic curve and stops at the first null point.
     */
    private void drawscrollline(Point[] ps, Canvas canvas, Paint paint) {
        Point point1;
        Point point2;
        point1 = new Point();
        point2 = new Point();

        for (int i = 0; i < ps.length - 1; i++) {
            //当到达最后一个点时
            if (ps[i] == null || ps[i + 1] == null) {
                break;
            }
            Point startp = ps[i];
            Point endp = ps[i + 1];
            // Both control points share the midpoint x and keep their end's y, so each segment
            // leaves and arrives level. From (100,200) to (160,120) the controls are (130,200) and
            // (130,120).
            int midX = (startp.x + endp.x) / 2;
            Point p3 = new Point();
            Point p4 = new Point();
            p3.y = startp.y;
            p3.x = midX;
            p4.y = endp.y;
            p4.x = midX;

            Path path = new Path();
            path.moveTo(startp.x, startp.y);

            path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x,
                    endp.y);
            canvas.drawPath(path, paint);

        }
    }

    /**
     * Unlike drawscrollline, this appends every segment to the caller's path as one continuous
     * outline, then draws a dot at the last point it reached.
     */
    private Path drawscrollBottom(Point[] ps, Canvas canvas, Paint paint, Path pathT) {
        Point point1;
        Point point2;
        point1 = new Point();
        point2 = new Point();
        int index = 0;
        // Starts the outline at the first point; a null ps[0] throws here.
        pathT.moveTo(ps[index].x, ps[index].y);
        for (int i = 0; i < ps.length - 1; i++) {
            if (ps[i] != null && ps[i + 1] != null) {
                // Remembers the last pair joined. When every slot is filled, index ends at length
                // - 2, so index + 1 is the final point.
                index = i;
                Point startp = ps[i];
                Point endp = ps[i + 1];
                int midX = (startp.x + endp.x) / 2;
                Point p3 = new Point();
                Point p4 = new Point();
                p3.y = startp.y;
                p3.x = midX;
                p4.y = endp.y;
                p4.x = midX;
                pathT.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x,
                        endp.y);
            }

        }
        Point point = ps[index];
        Log.i(TAG, "pathT" + (pathT == null));
        Log.i(TAG, "ps" + ps.length);
        Log.i(TAG, "ps" + ps[index + 1].x);
        Log.i(TAG, "ps" + (heightAll - 35));
        // Drops to the fill's bottom edge below the last point, then runs back under the first
        // point. The caller's close() joins that back up to the start.
        pathT.lineTo(ps[index + 1].x, heightAll - 35);
        pathT.lineTo(ps[0].x, heightAll - 35);
        // Draws through the mPaint field rather than the paint argument. The callers pass the same
        // object, so the style and color changes here carry back to them.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(resources.getColor(R.color.sport_doint));
        // A 6 px radius dot marks where the curve ends. The color is then reset to the line color.
        canvas.drawCircle(ps[index + 1].x, ps[index + 1].y, 6, mPaint);
        mPaint.setColor(resources.getColor(R.color.sport_middle));
        return pathT;
    }

    //获取当前月的所有天数
    public int getMonthDays(int year, int month) {
        int days;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;
            case 2:
                // The leap-year rule: divisible by 4 but not by 100, or divisible by 400. So 2000
                // gives 29, 1900 gives 28 and 2016 gives 29.
                if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
                    days = 29;
                } else {
                    days = 28;
                }
                break;
            default:
                // Any month outside 1–12 gives -1, which callers must not use as a count.
                days = -1;
                break;
        }
        return days;
    }

    /**
     * Uses the device's default time zone and locale calendar, returning 1 (Sunday) through 7
     * (Saturday).
     */
    private int getWeekday() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        int weekDay = c.get(Calendar.DAY_OF_WEEK);
        return weekDay;
    }

    /**
     * Turns a month number into a resource string for the month label. Numbers outside 1–12 give
     * "*".
     */
    public String getMonthName(int month) {
        String monthName;
        switch (month) {
            case 1:
                monthName = resources.getString(R.string.monday);
                break;
            case 2:
                monthName = resources.getString(R.string.tuesday);
                break;
            case 3:
                monthName = resources.getString(R.string.wednesday);
                break;
            case 4:
                monthName = resources.getString(R.string.thursday);
                break;
            case 5:
                monthName = resources.getString(R.string.friday);
                break;
            case 6:
                monthName = resources.getString(R.string.saturday);
                break;
            case 7:
                monthName = resources.getString(R.string.seven);
                break;
            case 8:
                monthName = resources.getString(R.string.eight);
                break;
            case 9:
                monthName = resources.getString(R.string.night);
                break;
            case 10:
                monthName = resources.getString(R.string.ten);
                break;
            case 11:
                monthName = resources.getString(R.string.eleven);
                break;
            case 12:
                monthName = resources.getString(R.string.twleven);
                break;
            default:
                monthName = "*";
        }
        return monthName;
    }

    /**
     * Scales a distance to a height above the bottom edge. The largest distance maps to heightAll
     * - 35, and integer division rounds the result down.
     */
    private int getValue(String distance) {

        // Throws NumberFormatException for a distance that is not a plain integer, such as a
        // decimal.
        int value = Integer.parseInt(distance);
        // 所有距离都为 0 时避免除以 0
        if (maxValue <= 0) {
            return 0;
        }
        // Multiplies before dividing to keep precision. With heightAll 300, value 3 and maxValue 7
        // this gives 265 * 3 / 7 = 113.
        return (heightAll - 35) * value / maxValue;

    }

    /**
     * A linear scan for the largest distance. It leaves -1 for an empty list, and getValue then
     * returns 0 for every record.
     */
    private void getMaxArrayList() {
        int max = -1;
        for (int i = 0; i < arrayList.size(); i++) {
            // Parses each distance the same way getValue does, so a malformed distance fails here
            // first.
            int va = Integer.parseInt(arrayList.get(i).getDistance());
            if (max < va) {
                max = va;
            }
        }
        maxValue = max;

    }


}
