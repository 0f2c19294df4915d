/*
 * Draws a month as a header of weekday names over a grid of CELL_ROWS by WEEKDAYS day cells, and
 * turns touches on the grid into click and long-click callbacks for the touched date. update sets
 * the date of the top-left cell and the month's colors, and onMeasure sets the cell sizes. Drawing
 * and hit testing both depend on those values, so both must run before the grid means anything.
 * Each cell shows its day number colored by weekend and by whether it falls in the shown month, an
 * outline on today and the icon of the day's first event from the EventMap. A press highlights its
 * cell and arms a delayed long-press check. Release, a cancel or a move past MOVE_THRESHOLD ends
 * the press.
 */
package com.galvaza.lovelydate.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galvaza.lovelydate.R;
import com.galvaza.lovelydate.controller.AssetsManager;
import com.galvaza.lovelydate.controller.EventMap;
import com.galvaza.lovelydate.data.Event;
import com.galvaza.lovelydate.utils.ArrayResources;
import com.galvaza.lovelydate.utils.CalendarUtils;

import java.util.Calendar;
import java.util.List;

public class MonthView extends View {

    /**
     * Pixels a finger may drift on either axis from the down point before the press is dropped as
     * a move.
     */
    private static final float MOVE_THRESHOLD = 10;

    private int mWidth;
    private int mHeight;

    private int mHeadHeight;

    private int mYear;
    private int mMonth;
    /**
     * Date of the top-left cell: a cell's date is this plus row times WEEKDAYS plus column, in
     * days. Until update runs it holds the current moment.
     */
    private Calendar mCalendar;

    private Paint mGridPaint;
    private int mGridDayPadding;

    private int mWeekendColor;
    private int mWeekdayColor;
    private int mWeekDayOutColor;

    private Paint mTodayCellPaint;

    private TextPaint mWeekHeadPaint;
    private String[] mWeekDays;
    private Rect[] mWeekDayRects;

    private TextPaint mWeekDayPaint;
    /**
     * Distance from a cell's top to the baseline of its day number; onMeasure and drawCell also
     * use it as the height taken up by that number.
     */
    private float mWeekDayTextStartY;

    private Rect mEventIconRect;
    private float mCellIconWidth;

    private float mCellWidth;
    private float mCellHeight;

    private Paint mBgPaint;

    private RectF mGridIconRect;

    /**
     * Cell under the finger during a press. drawCell highlights it, and it is set back to null on
     * release, on cancel and on a move.
     */
    private SelectedDate mSelectedDate;

    private float mTouchX;
    private float mTouchY;

    private boolean mHasPerformedLongPress;
    private boolean mDown;

    /**
     * Goes up on attach and down on detach, so a long-press task can see whether the view was
     * detached after the task was posted.
     */
    private int mWindowAttachedCount;
    private PerformClickTask mPerformClickTask;
    private CheckForLongPress mCheckForLongPress;

    private EventMap mEventMap;

    private OnMonthDayClickListener mOnMonthDayClickListener;

    private OnMonthDayLongClickListener mOnMonthDayLongClickListener;

    public MonthView(Context context) {
        super(context);
        // Starts as EventMap.DUMMY so drawing and touch lookups have a map before setEventMap is
        // called.
        mEventMap = EventMap.DUMMY;
        init(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEventMap = EventMap.DUMMY;
        init(context);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEventMap = EventMap.DUMMY;
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();

        mHeadHeight = res.getDimensionPixelSize(R.dimen.month_view_head_height);

        mGridDayPadding = res.getDimensionPixelSize(R.dimen.month_grid_day_padding);

        mGridPaint = new Paint();

        mTodayCellPaint = new Paint();

        mBgPaint = new Paint();
        mBgPaint.setColor(res.getColor(R.color.month_day_selected));

        mWeekHeadPaint = new TextPaint();
        mWeekHeadPaint.setTextSize(res.getDimensionPixelSize(R.dimen.month_week_text_size));

        mWeekDays = ArrayResources.loadStrings(res, R.array.week_days);
        mWeekDayRects = new Rect[mWeekDays.length];
        for (int i = 0; i < mWeekDayRects.length; i++) {
            mWeekDayRects[i] = new Rect();
            mWeekHeadPaint.getTextBounds(mWeekDays[i], 0, mWeekDays[i].length(), mWeekDayRects[i]);
        }

        mWeekDayPaint = new TextPaint();
        mWeekDayPaint.setTextSize(res.getDimensionPixelSize(R.dimen.month_day_text_size));
        Rect weekDayRect = new Rect();
        mWeekDayPaint.getTextBounds("0", 0, 1, weekDayRect);
        // Example: a digit 20 pixels tall with 4-pixel padding puts the baseline 28 pixels below
        // the cell top, leaving two paddings above the digit.
        mWeekDayTextStartY = weekDayRect.height() + mGridDayPadding + mGridDayPadding;

        mWeekDayOutColor = res.getColor(R.color.theme1_month_color_out);

        mEventIconRect = new Rect();

        mCalendar = Calendar.getInstance();

        mGridIconRect = new RectF();
    }

    /**
     * The theme index is the month modulo THEME_CYCLE_SIZE, so months that many apart share grid,
     * weekday and weekend colors.
     */
    public void update(int year, int month) {
        mYear = year;
        mMonth = month;

        int idx = month % CalendarUtils.THEME_CYCLE_SIZE;

        mGridPaint.setColor(ArrayResources.getThemeGridColor(getContext(), idx));
        mWeekendColor = ArrayResources.getThemeWeekendColor(getContext(), idx);
        mWeekdayColor = ArrayResources.getThemeWeekdayColor(getContext(), idx);

        mCalendar = CalendarUtils.getMonthCalendar(mCalendar, year, month);

        mTodayCellPaint.setColor(mWeekendColor);
        mTodayCellPaint.setStyle(Paint.Style.STROKE);
        mTodayCellPaint.setStrokeWidth(3);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getX();
                mTouchY = event.getY();
                mDown = setSelectedCell(mTouchX, mTouchY);
                // Only a touch below the header starts a press; header touches fall through to the
                // default View handling.
                if (mDown) {
                    checkLongPress();
                    invalidate();
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDown) {
                    // A long press that already fired ends the gesture without a click. The task
                    // copies the date because mSelectedDate is cleared just below. If post returns
                    // false, the click runs at once.
                    if (!mHasPerformedLongPress) {
                        if (mPerformClickTask == null) {
                            mPerformClickTask = new PerformClickTask();
                        }
                        mPerformClickTask.rememberSelectedDate();
                        if (!post(mPerformClickTask)) {
                            mPerformClickTask.run();
                        }
                    }
                    // Comes after the check of mHasPerformedLongPress because it resets that flag.
                    removeLongPressCallbacks();
                    mSelectedDate = null;
                    invalidate();
                    mDown = false;
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                // A cancel, sent when a parent takes the gesture, ends the press as a move away
                // does: with no click and no long press.
                if (mDown && (event.getAction() == MotionEvent.ACTION_CANCEL || isMoved(event))) {
                    mSelectedDate = null;
                    invalidate();
                    mDown = false;
                    removeLongPressCallbacks();
                } else {
                    result = super.onTouchEvent(event);
                }
                break;
            default:
                result = super.onTouchEvent(event);
        }

        return result;
    }

    /**
     * Removes a pending long-press check unless it has already run, and always clears the flag so
     * the next press starts fresh.
     */
    public void removeLongPressCallbacks() {
        if (mCheckForLongPress != null) {
            if (!mHasPerformedLongPress) {
                removeCallbacks(mCheckForLongPress);
            }
        }
        mHasPerformedLongPress = false;
    }

    /**
     * The single task instance is reused, so it stores the date and attach count as they stand at
     * this press.
     */
    private void checkLongPress() {
        mHasPerformedLongPress = false;

        if (mCheckForLongPress == null) {
            mCheckForLongPress = new CheckForLongPress();
        }

        mCheckForLongPress.rememberAttachedCount();
        mCheckForLongPress.rememberSelectedDate();

        // Runs after the system long-press timeout unless release, a cancel or a move removes it
        // first.
        postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mWindowAttachedCount++;
    }

    /**
     * Returns null when the map has no entry for the date, so both listeners can receive a null
     * event list.
     */
    private List<Event> getEvents(SelectedDate selectedDate) {
        EventMap.DayEvents dEvents = mEventMap.get(selectedDate.signature);
        return dEvents != null ? dEvents.getEvents() : null;
    }

    @Override
    protected void onDetachedFromWindow() {
        mWindowAttachedCount--;
        super.onDetachedFromWindow();
    }

    private boolean isMoved(MotionEvent event) {
        return Math.abs(event.getX() - mTouchX) > MOVE_THRESHOLD || Math.abs(event.getY() - mTouchY) > MOVE_THRESHOLD;
    }

    private boolean setSelectedCell(float x, float y) {
        if (y <= mHeadHeight) {
            mSelectedDate = null;
            return false;
        }

        // Rows and columns come from truncated division. With 100-pixel cells, x = 250 gives
        // column 2. With a 120-pixel header and 60-pixel rows, y = 250 gives (250 - 120) / 60 =
        // 2.16, so row 2. The day offset is row * WEEKDAYS + column.
        int cx = (int) (x / mCellWidth);
        int cy = (int) ((y - mHeadHeight) / mCellHeight);

        Calendar cal = CalendarUtils.cloneCalendar(mCalendar);
        cal.add(Calendar.DAY_OF_MONTH, (cy * CalendarUtils.WEEKDAYS + cx));

        mSelectedDate = new SelectedDate(cal);
        return true;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        mCellWidth = mWidth / (float) CalendarUtils.WEEKDAYS;
        // The header is subtracted so the rows share only the height below it.
        mCellHeight = (mHeight - mHeadHeight) / (float) CalendarUtils.CELL_ROWS;

        // The icon is a square that fits below the day number and inside the cell width. Example:
        // 90-pixel-tall, 100-pixel-wide cells, a 28-pixel text offset and 4-pixel padding give
        // min(62, 100) - 8 = 54.
        mCellIconWidth = Math.min(mCellHeight - mWeekDayTextStartY, mCellWidth) - mGridDayPadding - mGridDayPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawHead(canvas);

        drawGrid(canvas);

        drawCell(canvas);
    }

    private void drawGrid(Canvas canvas) {
        // Draws a line at the top of each row, starting at the header's bottom edge. Vertical
        // lines go only between columns, so the outer left and right edges get none.
        float y = mHeadHeight;
        for (int i = 0; i < CalendarUtils.CELL_ROWS; i++) {
            canvas.drawLine(0, y, mWidth, y, mGridPaint);
            y += mCellHeight;
        }

        float x = mCellWidth;
        for (int i = 1; i < CalendarUtils.WEEKDAYS; i++) {
            canvas.drawLine(x, mHeadHeight, x, mHeight, mGridPaint);
            x += mCellWidth;
        }
    }

    private void drawCell(Canvas canvas) {
        // x is the left edge of the day text and y its baseline; cell bounds are found by
        // subtracting the padding from x and mWeekDayTextStartY from y.
        float x = mGridDayPadding;
        float y = mHeadHeight + mWeekDayTextStartY;

        Calendar cal = CalendarUtils.cloneCalendar(mCalendar);
        Calendar today = Calendar.getInstance();
        boolean isWeekend;

        float rectLeft;
        float rectTop;
        float textLeft;
        float textTop;

        int todaySignature = CalendarUtils.getDateSignature(today);

        for (int i = 0; i < CalendarUtils.CELL_ROWS; i++) {
            for (int j = 0; j < CalendarUtils.WEEKDAYS; j++) {
                int signature = CalendarUtils.getDateSignature(cal);

                // The highlight is painted before the number so the text stays on top.
                if (mSelectedDate != null && mSelectedDate.signature == signature) {
                    canvas.drawRect(x - mGridDayPadding, y - mWeekDayTextStartY, x - mGridDayPadding + mCellWidth, y - mWeekDayTextStartY + mCellHeight, mBgPaint);
                }

                // Days from the neighboring months get the out-of-month color whether or not they
                // fall on a weekend.
                if (cal.get(Calendar.MONTH) == mMonth) {
                    isWeekend = (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
                    mWeekDayPaint.setColor(isWeekend ? mWeekendColor : mWeekdayColor);
                } else {
                    mWeekDayPaint.setColor(mWeekDayOutColor);
                }

                canvas.drawText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), x, y, mWeekDayPaint);

                // Today is compared by signature and outlined after its number is drawn, with the
                // weekend color and a 3-pixel stroke set in update.
                if (signature == todaySignature) {
                    rectLeft = x - mGridDayPadding;
                    rectTop = y - mWeekDayTextStartY;
                    mGridIconRect.set(rectLeft, rectTop, rectLeft + mCellWidth, rectTop + mCellHeight);
                    canvas.drawRect(mGridIconRect, mTodayCellPaint);
                }

                EventMap.DayEvents dEvents = mEventMap.get(signature);
                if (dEvents != null) {
                    Event event = dEvents.getFirstEvent();
                    Bitmap eventIcon = AssetsManager.getInstance().getImage(event.mIconPath, (int) mCellIconWidth).getBitmap();
                    textLeft = x - mGridDayPadding + (mCellWidth - mCellIconWidth) / 2;
                    // Centers the icon in the cell width and in the height left below the
                    // baseline. Example: 100 by 90 cells, text offset 28, icon 54: left is 23 from
                    // the cell edge, top is baseline + (90 - 28 - 54) / 2 = baseline + 4.
                    textTop = y + (mCellHeight - mWeekDayTextStartY - mCellIconWidth) / 2;
                    mGridIconRect.set(textLeft, textTop, textLeft + mCellIconWidth, textTop + mCellIconWidth);
                    mEventIconRect.set(0, 0, eventIcon.getWidth(), eventIcon.getHeight());
                    canvas.drawBitmap(eventIcon, mEventIconRect, mGridIconRect, mGridPaint);
                }

                x += mCellWidth;
                // Calendar.add rolls past month and year ends, so the grid runs on into the next
                // month.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

            x = mGridDayPadding;
            y += mCellHeight;
        }
    }

    private void drawHead(Canvas canvas) {
        int x = 0;

        int cnt = mWeekDays.length;
        for (int i = 0; i < cnt; i++) {
            // i plus one is read as a Calendar day-of-week, so mWeekDays[0] is colored as Sunday
            // and mWeekDays[6] as Saturday.
            int dayOfWeek = i + 1;
            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                mWeekHeadPaint.setColor(mWeekendColor);
            } else {
                mWeekHeadPaint.setColor(mWeekdayColor);
            }


            // Centers each name in its column by half the unused width. The baseline is (header +
            // text height) / 2 in integer math, so a 60-pixel header and 20-pixel text give 40.
            canvas.drawText(mWeekDays[i], x + (mCellWidth - mWeekDayRects[i].width()) / 2, (mHeadHeight + mWeekDayRects[i].height()) / 2, mWeekHeadPaint);
            x += mCellWidth;
        }
    }

    public void setOnMonthDayClickListner(OnMonthDayClickListener listener) {
        mOnMonthDayClickListener = listener;
    }

    public void setOnMonthDayLongClickListner(OnMonthDayLongClickListener listener) {
        mOnMonthDayLongClickListener = listener;
    }

    /**
     * Redraws at once so the icons follow the new map.
     */
    public void setEventMap(EventMap eventMap) {
        mEventMap = eventMap;
        invalidate();
    }

    /**
     * A touched date kept past the press. Its month is Calendar's zero-based month. Its signature
     * must equal what getDateSignature gives for a Calendar on the same date, because drawCell
     * compares the two.
     */
    private static class SelectedDate {
        public final int year;
        public final int month;
        public final int day;

        public final int signature;

        public SelectedDate(Calendar cal) {
            this.year = cal.get(Calendar.YEAR);
            this.month = cal.get(Calendar.MONTH);
            this.day = cal.get(Calendar.DAY_OF_MONTH);

            signature = CalendarUtils.getDateSignature(year, month, day);
        }

        @Override
        public String toString() {
            return year + "/" + month + "/" + day;
        }
    }

    private class CheckForLongPress implements Runnable {

        private SelectedDate selectedDate;
        private int rememberedAttachedCount;

        public void run() {
            // Does nothing if the view was detached after the press began.
            if (rememberedAttachedCount == mWindowAttachedCount) {
                if (mOnMonthDayLongClickListener != null) {
                    // The flag is set only when a listener exists, so with no long-click listener
                    // a held press still ends in a click on release.
                    mHasPerformedLongPress = true;
                    mOnMonthDayLongClickListener.onLongClick(selectedDate.year, selectedDate.month, selectedDate.day,
                            getEvents(selectedDate));
                }
            }
        }

        public void rememberSelectedDate() {
            selectedDate = mSelectedDate;
        }

        public void rememberAttachedCount() {
            rememberedAttachedCount = mWindowAttachedCount;
        }
    }

    private class PerformClickTask implements Runnable {

        private SelectedDate selectedDate;

        /**
         * Uses the date copied at release, which stays valid after mSelectedDate is cleared.
         */
        public void run() {
            if (mOnMonthDayClickListener != null) {
                mOnMonthDayClickListener.onClick(selectedDate.year, selectedDate.month, selectedDate.day,
                        getEvents(selectedDate));
            }
        }

        public void rememberSelectedDate() {
            selectedDate = mSelectedDate;
        }
    }

    public interface OnMonthDayClickListener {
        void onClick(int year, int month, int day, List<Event> events);
    }

    public interface OnMonthDayLongClickListener {
        void onLongClick(int year, int month, int day, List<Event> events);
    }
}
