/*
 * Draws one month as a seven-column, six-week grid and reports taps on its days. A
 * MonthDisplayHelper holds the shown month and maps between day numbers and grid cells. onDraw
 * scales the canvas so every position is a fraction of the view's width and height, and the
 * COLS/ROWS/DAYS/WEEKS tables place lines, fills and text. Touches pass through a GestureDetector
 * to onSingleTapUp, which turns the tap into a date, tells the listener and stores the selection.
 * Callers change the month with setMonth and mark days through addEventToDay, one boolean per day
 * of the shown month.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.dorrilin.rowland.R;

import org.joda.time.DateMidnight;

/**
 * A View showing a single month as a grid of days
 */
public class MonthView extends View implements GestureDetector.OnGestureListener {
    /**
     * Instantiates a new monthly view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    @SuppressWarnings("deprecation")
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe_detector = new GestureDetector(getContext(), this);
        // Fixed when the view is built; the today highlight and getCurrentMonth both use this
        // value later.
        today = DateMidnight.now();
        ic_today = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_widget_today); // TODO figure out if there is a different way to do this
        mtx_today = new Matrix();
        // Joda months run 1 to 12 while MonthDisplayHelper takes 0 to 11, hence the minus one.
        helper = new MonthDisplayHelper(today.getYear(), today.getMonthOfYear() - 1);
        events = new boolean[helper.getNumberOfDaysInMonth()];
        // Must follow the bitmap and matrix set-up above, because initDrawingTools reads
        // ic_today's width and scales mtx_today.
        initDrawingTools();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

        }
    }

    /**
     * Instantiates a new monthly view.
     *
     * @param context the context
     */
    public MonthView(Context context) {
        this(context, null);
    }

    private MonthDisplayHelper helper;
    private Paint paintSelectedBackground;
    private Paint paintSelectedText;
    private Paint paintThinBlack;
    private Paint paintMediumBlack;
    private Paint paintDays;
    private Paint paintOutOfRange;
    private Paint paintDaysOfTheWeek;
    private Paint paintEvent;
    private DaySelectionListener listener;
    private boolean events[];
    /**
     * Day of month (1-based) in the shown month, or null when nothing is selected; setMonth clears
     * it.
     */
    private Integer selected;
    private Paint paintToday;
    private DateMidnight today;
    private Bitmap ic_today;
    private Matrix mtx_today;
    private Paint paintGray;
    private float ic_today_scale;
    private Paint paintTodayBackground;

    /**
     * Built from today, not from the shown month, so after setMonth it still gives the month of
     * construction.
     */
    public DateMidnight getCurrentMonth() {
        return today.withDayOfMonth(1);
    }

    public void setListener(DaySelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Fractions of the view, since onDraw scales the canvas by width and height.
     */
    private final float LEFT = 0.01f;
    private final float RIGHT = 1.0f - LEFT;
    private final float TOP = 0.0f;
    private final float BOTTOM = 1.0f;

    /**
     * COLS holds eight x edges for seven columns. ROWS[0] is the bottom of the weekday header and
     * ROWS[1..6] end six week rows, so week row i spans ROWS[i] to ROWS[i+1]. DAYS are column
     * centres for centred text, WEEKS the text baselines of each week row.
     */
    private final float[] COLS = {0.01f, 0.143f, 0.286f, 0.428f, 0.571f, 0.714f, 0.847f, 0.99f};
    private final float[] ROWS = {0.07f, 0.225f, 0.38f, 0.535f, 0.69f, 0.845f, 1.0f};
    private final float[] DAYS = {0.0714f, 0.214f, 0.357f, 0.500f, 0.643f, 0.786f, 0.918f};
    private final float[] WEEKS = {0.167f, 0.322f, 0.477f, 0.632f, 0.787f, 0.942f};

    @Override
    protected void onDraw(Canvas canvas) {
        // After scale(width, height) the unit square covers the whole view; restore undoes it for
        // the caller.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(getWidth(), getHeight());
        drawGrid(canvas);
        drawHeader(canvas);
        // Fills come before the day text so numbers stay on top; the selected fill follows today's
        // so it covers it when both fall on one cell.
        drawToday(canvas);
        drawSelected(canvas);
        drawDays(canvas);
        drawEventIndicators(canvas);
        canvas.restore();
    }

    private void drawEventIndicators( Canvas canvas ) {
        int[] week;
        for (int i = 0; i < 6; i++) {
            week = helper.getDigitsForRow(i);
            for (int j = 0; j < week.length; j++) {
                if (helper.isWithinCurrentMonth(i, j)) {
                    // Only cells inside the shown month are looked up. Leading and trailing digits
                    // belong to other months, and a leading 31 before a 28-day February would
                    // index past the array. The dot sits 0.03 below the number's baseline.
                    if (events[week[j] - 1]) {
                        // Event on this day
                        canvas.drawCircle(DAYS[j], WEEKS[i] + 0.03f, 0.0075f, paintEvent);
                    }
                }
            }
        }
    }

    private void drawSelected( Canvas canvas ) {
        if (selected != null) {
            int row, col;
            row = helper.getRowOf(selected);
            col = helper.getColumnOf(selected);
            RectF box = new RectF(COLS[col], ROWS[row], COLS[col + 1],
                    ROWS[row + 1]);
            canvas.drawRect(box, paintSelectedBackground);
        }
    }

    /**
     * Highlights today's cell
     */
    private void drawToday( Canvas canvas ) {
        int row, col;
        // The helper month is 0-based and Joda's 1-based; the highlight appears only when the
        // shown month is today's.
        if (helper.getYear() == today.getYear() && helper.getMonth() == today.getMonthOfYear() - 1) {
            // Draw a highlight around today
            row = helper.getRowOf(today.getDayOfMonth());
            col = helper.getColumnOf(today.getDayOfMonth());

            RectF box = new RectF(COLS[col], ROWS[row], COLS[col + 1],
                    ROWS[row + 1]);
            canvas.drawRect(box, paintTodayBackground);
        }
    }

    private void drawDays( Canvas canvas ) {
        Paint currentDay;
        // Computed against the shown month's layout even when today lies in another month; the
        // month and year checks below keep it unused then.
        int todayRow = helper.getRowOf(today.getDayOfMonth());
        int todayCol = helper.getColumnOf(today.getDayOfMonth());
        for (int i = 0; i < 6; i++) {
            int week[] = helper.getDigitsForRow(i);
            for (int j = 0; j < week.length; j++) {
                currentDay = paintDays;
                // Out-of-month digits are grey; the selected day and today sit on filled cells, so
                // they get white text.
                if (!helper.isWithinCurrentMonth(i, j)) {
                    currentDay = paintOutOfRange;
                } else if ((selected != null && week[j] == selected.intValue())
                        || (todayRow == i && todayCol == j && helper.getMonth() == today.getMonthOfYear() - 1 && helper
                        .getYear() == today.getYear())) {
                    currentDay = paintSelectedText;
                }
                canvas.drawText(String.valueOf(week[j]), DAYS[j], WEEKS[i],
                        currentDay);
            }
        }
    }

    private void drawHeader( Canvas canvas ) {
        canvas.drawText("Sun", DAYS[0], 0.05f, paintDaysOfTheWeek);
        canvas.drawText("Mon", DAYS[1], 0.05f, paintDaysOfTheWeek);
        canvas.drawText("Tues", DAYS[2], 0.05f, paintDaysOfTheWeek);
        canvas.drawText("Wed", DAYS[3], 0.05f, paintDaysOfTheWeek);
        canvas.drawText("Thur", DAYS[4], 0.05f, paintDaysOfTheWeek);
        canvas.drawText("Fri", DAYS[5], 0.05f, paintDaysOfTheWeek);
        canvas.drawText("Sat", DAYS[6], 0.05f, paintDaysOfTheWeek);
        canvas.drawLine(LEFT, TOP, RIGHT, TOP, paintMediumBlack);
        canvas.drawLine(LEFT, ROWS[0], RIGHT, ROWS[0], paintMediumBlack);
    }

    private void drawGrid( Canvas canvas ) {
        // Vertical Lines
        canvas.drawLine(COLS[0], TOP, COLS[0], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[1], TOP, COLS[1], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[2], TOP, COLS[2], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[3], TOP, COLS[3], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[4], TOP, COLS[4], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[5], TOP, COLS[5], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[6], TOP, COLS[6], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[7], TOP, COLS[7], BOTTOM, paintThinBlack);
        // Horizontal Lines
        canvas.drawLine(LEFT, ROWS[1], RIGHT, ROWS[1], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[2], RIGHT, ROWS[2], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[3], RIGHT, ROWS[3], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[4], RIGHT, ROWS[4], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[5], RIGHT, ROWS[5], paintThinBlack);
        canvas.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM, paintThinBlack);
    }

    private GestureDetector swipe_detector;

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        return swipe_detector.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp( MotionEvent e ) {
        float x = e.getX();
        float y = e.getY();
        x /= getWidth();
        y /= getHeight();
        // Taps on the weekday header or outside the outer lines are not handled.
        if (y < ROWS[0] || y > ROWS[6] || x < COLS[0] || x > COLS[7])
            return false;
        int row = -1;
        int col = -1;
        // Takes the first boundary above the tap and steps back one. For y = 0.3, ROWS[0] 0.07 and
        // ROWS[1] 0.225 are not above it but ROWS[2] 0.38 is, so row = 1, the second week.
        for (int i = 0; i < ROWS.length; i++) {
            if (y < ROWS[i]) {
                row = i - 1;
                break;
            }
        }
        for (int i = 0; i < COLS.length; i++) {
            if (x < COLS[i]) {
                col = i - 1;
                break;
            }
        }
        int day = helper.getDayAt(row, col), month = helper.getMonth(), year = helper
                .getYear();
        // A grey cell in row 0 belongs to the previous month, any other grey cell to the next. The
        // helper is moved one month to read that month and year, then moved back so the shown
        // month stays.
        if (!helper.isWithinCurrentMonth(row, col)) {
            if (row == 0) {
                helper.previousMonth();
                month = helper.getMonth();
                year = helper.getYear();
                helper.nextMonth();
            } else {
                helper.nextMonth();
                month = helper.getMonth();
                year = helper.getYear();
                helper.previousMonth();
            }
            invalidate();
        }
        // The listener gets a 1-based month: a grey 2 in the last row of December 2012 reports
        // 2013, 1, 2.
        if (listener != null)
            listener.onDaySelected(year, month + 1, day);
        // A greyed day is not a day of the shown month, so the selection here stays as it was.
        if (helper.isWithinCurrentMonth(row, col))
            selected = Integer.valueOf(day);
        invalidate();
        return true;
    }

    @Override
    public void onShowPress( MotionEvent e ) {

    }

    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
        // Scrolls and flings are consumed without effect.
        return true;
    }

    @Override
    public void onLongPress( MotionEvent e ) {

    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
        return true;
    }

    @Override
    public boolean onDown( MotionEvent e ) {
        // Returning true on the down event lets the detector keep receiving the gesture, so
        // onSingleTapUp can fire.
        return true;
    }

    /**
     * This sets up the paint objects that will be used later in onDraw
     */
    @SuppressWarnings("deprecation")
    void initDrawingTools() {
        // Sizes are in unit-canvas terms: after onDraw's scaling, a text size of 0.05 is five
        // percent of the view's height.
        Paint paintMonthAndYear = new Paint();
        paintMonthAndYear.setColor(Color.BLACK);
        paintMonthAndYear.setAntiAlias(true);
        paintMonthAndYear.setTypeface(Typeface.DEFAULT_BOLD);
        paintMonthAndYear.setTextAlign(Paint.Align.CENTER);
        paintMonthAndYear.setTextSize(0.06f);
        paintMonthAndYear.setTextScaleX(0.8f);
        // The copy constructor carries over typeface, alignment and text scale, so each derived
        // paint below changes only what it sets.
        paintDaysOfTheWeek = new Paint(paintMonthAndYear);
        paintDaysOfTheWeek.setAntiAlias(true);
        paintDaysOfTheWeek.setTextAlign(Paint.Align.CENTER);
        paintDaysOfTheWeek.setColor(Color.rgb(0x66, 0x66, 0x66));
        paintDaysOfTheWeek.setTextSize(0.04f);
        paintDaysOfTheWeek.setLinearText(true);

        paintDays = new Paint(paintDaysOfTheWeek);
        paintDays.setTextSize(0.05f);
        paintDays.setLinearText(true);

        paintOutOfRange = new Paint(paintDays);
        paintOutOfRange.setColor(Color.rgb(0xaa, 0xaa, 0xaa));
        paintOutOfRange.setLinearText(true);

        paintMediumBlack = new Paint();
        paintMediumBlack.setColor(Color.BLACK);
        paintMediumBlack.setAntiAlias(true);
        paintMediumBlack.setStrokeWidth(0.006f);
        paintMediumBlack.setStyle(Paint.Style.STROKE);
        paintMediumBlack.setStrokeCap(Paint.Cap.BUTT);

        paintThinBlack = new Paint(paintMediumBlack);
        paintThinBlack.setStrokeWidth(0.003f);

        paintGray = new Paint();
        paintGray.setAntiAlias(true);
        paintGray.setColor(Color.argb(0x44, 0x88, 0x88, 0x88));
        paintGray.setStyle(Paint.Style.FILL);

        paintToday = new Paint();
        paintToday.setAntiAlias(true);
        paintToday.setFilterBitmap(true);
        // Scales the bitmap to one fifth of the unit width: a 100-pixel-wide image gets 0.002, and
        // 100 × 0.002 = 0.2.
        ic_today_scale = (1.0f / (float) ic_today.getWidth()) * 0.2f;
        mtx_today.setScale(ic_today_scale, ic_today_scale);
        paintSelectedText = new Paint(paintDays);
        paintSelectedText.setColor(Color.WHITE);

        paintTodayBackground = new Paint(paintGray);
        paintTodayBackground.setColor(getResources().getColor(org.holoeverywhere.R.color.holo_blue_light)); // todo - should be a PL color?

        paintSelectedBackground = new Paint(paintGray);
        paintSelectedBackground.setColor(getResources().getColor(net.dorrilin.common.R.color.LightDarkerGrey));

        paintEvent = new Paint();
        paintEvent.setColor(Color.argb(0x88,0x44,0x44,0x44));
        paintEvent.setStyle(Paint.Style.FILL_AND_STROKE);
        paintEvent.setAntiAlias(true);
    }

    /**
     * To notify someone that a particular day has an event
     *
     * @param day 1-indexed
     */
    public void addEventToDay( int day ) {
        // Expects a 1-based day; days past the month's length are ignored. There is no invalidate
        // here, so the dot appears at the next redraw.
        if ( day <= helper.getNumberOfDaysInMonth()) {
            events[day - 1] = true;
        }
    }

    /**
     * Removes all events for every day in the month
     */
    public void clearEvents() {
        // Keeps the array length of the shown month; only setMonth resizes it.
        for (int i = 0; i < events.length; i++) {
            events[i] = false;
        }
        invalidate();
    }

    /**
     * Interface for a listener to be invoked when a day has been selected
     */
    public interface DaySelectionListener {

        /**
         * Called when a day is selected
         *
         * @param year        the year
         * @param month       the month
         * @param dayOfMonth the day (1 indexed)
         */
        public abstract void onDaySelected( int year, int month, int dayOfMonth );
    }

    /**
     * Change the month (it will effectively be emptied until data is set)
     *
     * @param year       Year to display
     * @param zeroIndexed Month to display (0 indexed - i.e. January is 0)
     */
    public void setMonth(int year, int zeroIndexed) {
        // Replaces the layout, drops the selection and allocates a fresh event array sized to the
        // new month, so dots from the old month never show.
        helper = new MonthDisplayHelper(year, zeroIndexed);
        selected = null;
        events = new boolean[helper.getNumberOfDaysInMonth()];
        invalidate();
    }

    /**
     * Gets the month and year currently displayed in appropriate format
     *
     * @return "Month Year" (e.g. "April 2012")
     */
    public String getMonthAndYear() {
        // The helper's 0-based month matches the Calendar-style index DateUtils.getMonthString
        // expects.
        return String.format("%1$s %2$s", DateUtils.getMonthString(helper.getMonth(), DateUtils.LENGTH_LONG), helper.getYear());
    }

    public void setSelectedDay(int currentDay) {
        // Autoboxed with no range check; the value is drawn as a cell of the shown month.
        this.selected = currentDay;
        invalidate();
    }
}
