package dev.gonzalo.weatherwidget.render

// — Shared timing knobs —

/** Narrowest plotted time span (hours). */
const val MIN_SPAN_HOURS = 6

/** Widest plotted time span (hours). */
const val MAX_SPAN_HOURS = 240

/** Data span for a plot of [plotWidthDp] at [scale]. */
fun spanHoursFor(plotWidthDp: Float, scale: TimeScale = TimeScale.NORMAL): Int =
    (plotWidthDp / scale.dpPerHour).toInt().coerceIn(MIN_SPAN_HOURS, MAX_SPAN_HOURS)

/** Which optional parts of the widget fit into a widget of [widthDp] × [heightDp]. */
fun detailFor(widthDp: Float, heightDp: Float): DetailLevel =
    DetailLevel(heightDp >= 56f && widthDp >= 180f, heightDp >= 50f, widthDp >= 180f)

/** Hours between axis ticks for a span of [spanHours]; 0 means no ticks. */
fun tickEveryHoursFor(spanHours: Int): Int = when {
    // A 24-hour span gives 8 ticks at 3 hours; a 48-hour span gives 8 ticks at 6 hours. Spans over
    // 48 hours draw no ticks.
    spanHours <= 24 -> 3
    spanHours <= 48 -> 6
    else -> 0
}

// — Layout fractions —

/** Top margin of the chart plot area. */
const val DATA_TOP_FRACTION = 0.019f

/** Top of the temperature curve band. */
const val CURVE_TOP_FRACTION = 0.335f

/** Bottom of the temperature curve band. */
const val CURVE_BOTTOM_FRACTION = 0.562f

/** City-name text, by display height. */
const val CITY_TEXT_FRACTION_H = 0.104f

/** Panel padding, by display height. */
const val PANEL_PAD_FRACTION_H = 0.092f

/** Size of the small panel text, by display height. */
const val PANEL_SMALL_FRACTION_H = 0.102f

/** Size of the big panel value, by display height. */
const val PANEL_BIG_FRACTION_H = 0.344f

/** Minimum panel size, by display height. */
const val PANEL_MIN_FRACTION_H = 0.885f

/** Maximum panel size, by display height. */
const val PANEL_MAX_FRACTION_H = 1.5f

/** Unit size for panels. */
const val PANEL_UNIT_FRACTION_H = 0.185f

/** Baseline of the big panel value, by display height. */
const val PANEL_BIG_BASELINE_FRACTION_H = 0.720f

/** Baseline of the panel unit, by display height. */
const val PANEL_UNIT_BASELINE_FRACTION_H = 0.601f

/** Humidity label baseline, by display height. */
const val PANEL_HUMIDITY_BASELINE_FRACTION_H = 0.191f

/** Cloud label baseline, by display height. */
const val PANEL_CLOUD_BASELINE_FRACTION_H = 0.355f

/** Wind label baseline, by display height. */
const val PANEL_WIND_BASELINE_FRACTION_H = 0.882f

/** Gap between the panel value and its unit, by display height. */
const val PANEL_UNIT_GAP_FRACTION_H = -0.024f

/** Horizontal label offset, by display height. */
const val LABEL_OFFSET_X_FRACTION_H = 0.049f

/** Label gap, by display height. */
const val LABEL_GAP_FRACTION_H = 0.020f

/** Label font size, by display height. */
const val LABEL_EM_FRACTION_H = 0.093f

/** Label baseline, by display height. */
const val LABEL_BASELINE_FRACTION_H = 0.763f

/** Pill height, by display height. */
const val PILL_HEIGHT_FRACTION_H = 0.195f

/** Pill label size, by display height. */
const val PILL_EM_FRACTION_H = 0.166f

/** Horizontal padding inside each pill, by display height. */
const val PILL_PAD_H_FRACTION_H = 0.040f

/** Letter spacing of pill labels. */
const val PILL_LETTER_SPACING = -0.075f

/** Margin between a pill and the plot edge. */
const val PILL_EDGE_MARGIN = 4f

/** Extra margin kept around pills. */
const val PILL_SAFETY_MARGIN = 2f

/** Tightened letter spacing. */
const val TIGHT_LETTER_SPACING = -0.045f

/** Corner radius of the card background, by display height. */
const val CORNER_RADIUS_FRACTION_H = 0.164f

/** Side padding of the city row, by display height. */
const val CITY_SIDE_PAD_FRACTION_H = 0.073f

/** Vertical padding around the city row, by display height. */
const val CITY_PAD_FRACTION_H = 0.080f

// — Precipitation bricks (stick drawings) —

/** Blank gap between adjacent bricks. */
const val STICK_GAP = 1f

/** Brick height. */
const val STICK_HEIGHT = 5f

/** Rounded corner radius for precip bricks. */
const val STICK_RADIUS = 1.5f

/** Brick width as a fraction of the column width. */
const val STICK_WIDTH_FRACTION = 0.8f

// — Reference lines & hour grid —

/** Hour gridline stroke. */
const val HOUR_LINE_STROKE = 0.3f

/** Plain line stroke. */
const val LINE_STROKE = 1f

/** Reference line stroke. */
const val REF_LINE_STROKE = 1f

/** Reference label font size, by display height. */
const val REF_LABEL_EM_FRACTION_H = 0.093f

/** Gap between a reference line and its label, by display height. */
const val REF_LABEL_GAP_FRACTION_H = 0.03f

/** Widest reference label, by display width. */
const val MAX_REF_LABEL_FRACTION_W = 0.18f

/** Heavy stroke width, by display height. */
const val BIG_STROKE_FRACTION_H = 0.005f

/** Temperature curve stroke, by display height. */
const val CURVE_STROKE_FRACTION_H = 0.038f

/** Border of the curve during storms, by display height. */
const val STORM_CURVE_BORDER_FRACTION_H = 0.006f

// — Unit glyphs —

/** Unit letter stroke width, by display height. */
const val UNIT_LETTER_STROKE_FRACTION_H = 0.005f

/** Kerning after the degree sign, by display height. */
const val UNIT_DEGREE_KERN_FRACTION_H = -0.015f

// — Wind arrow —

const val ARROW_STEP_FRACTION_H = 0.053f
/**
 * This is a ratio of the hour column's width, not of the display height.
 */
const val ARROW_WIDTH_FRACTION = 0.890f
/**
 * Multiplied by the display height; at 200 px high the arrow is 2.8 px tall.
 */
const val ARROW_HEIGHT_FRACTION_H = 0.014f
/**
 * The arrow's bottom edge sits this fraction of the display height above the bottom.
 */
const val ARROW_BOTTOM_MARGIN_FRACTION_H = 0.025f

// — Alert triangle —

const val ALERT_TRIANGLE_FRACTION_H = 0.100f
/**
 * This is a ratio of the triangle size, not of the display height.
 */
const val ALERT_TRIANGLE_CORNER_FRACTION = 0.140f

// — Font weights —

const val WEIGHT_SECONDARY = 700
/**
 * The weights follow the usual font-weight scale, where 400 is regular and 700 is bold.
 */
const val WEIGHT_STRONG = 800
