package dev.gonzalo.weatherwidget.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Renders the widget card into a bitmap: the meteogram area (sky, series, axis),
 * the info panel with the numeric weather data and the rotated city strip,
 * on a dark background clipped to rounded corners.
 */
class CardRenderer(
    private val density: Float,                      // pixels per dp
    family: Typeface? = null,                        // null → sans-serif-rounded
) {
    private val fontRegular = family ?: Typeface.create("sans-serif-rounded", Typeface.NORMAL)
    private val fontBold    = weight(WEIGHT_STRONG, bold = true)
    private val fontMedium  = weight(WEIGHT_SECONDARY, bold = false)

    private fun dp(v: Float) = v * density
    private fun weight(w: Int, bold: Boolean): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(fontRegular, w, false)
        else
            Typeface.create(fontRegular, if (bold) Typeface.BOLD else Typeface.NORMAL)

    fun render(
        data: MeteogramData,
        panel: PanelData,
        detail: DetailLevel,
        widthPx: Int,
        heightPx: Int,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val w = widthPx.toFloat()
        val h = heightPx.toFloat()
        // Corner radius scales with height only: for a 110 px tall card the radius is about 18 px.
        val corner = h * CORNER_RADIUS_FRACTION_H

        // Rounded container clip.
        val path = Path().apply {
            addRoundRect(RectF(0f, 0f, w, h), corner, corner, Path.Direction.CW)
        }
        canvas.clipPath(path)
        canvas.drawColor(Palette.CARD_BG)

        // The panel is sized first and may take the whole width; the city strip gets at most what
        // remains, and the plot is the remainder, which can be zero.
        val panelW = panelWidthPx(h, panel).coerceIn(0f, w)
        val cityW = cityWidthPx(h).coerceIn(0f, w - panelW)
        val plotW = w - panelW - cityW
        // The plot begins at panelW because the panel is drawn on the left; its right edge is
        // where the city strip starts.
        val plot = Plot(panelW, plotW, h)

        // The meteogram is clipped to its own column so curve strokes, pills and rain marks never
        // bleed over the panel or city strip.
        canvas.save()
        canvas.clipRect(plot.left, 0f, plot.right, h)
        drawMeteogram(canvas, data, detail, plot)
        canvas.restore()

        // Panel and city are drawn after the plot, so they paint over anything at the boundary.
        drawPanel(canvas, panel, panelW, h)
        drawCity(canvas, panel.city, plot.right, cityW, h, data.alertLevel)
        return bmp
    }

    private fun drawMeteogram(canvas: Canvas, data: MeteogramData, detail: DetailLevel, plot: Plot) {
        drawSky(canvas, data, plot)
        when (val series = data.series) {
            is CardSeries.Main   -> drawMainCard(canvas, data, series, detail, plot)
            is CardSeries.Precip -> drawPrecipCard(canvas, data, series, detail, plot)
            is CardSeries.Uv     -> drawUvCard(canvas, data, series, detail, plot)
        }
    }

    // ---- main card: temperature curve over the sky ----

    private fun drawMainCard(
        canvas: Canvas,
        data: MeteogramData,
        series: CardSeries.Main,
        detail: DetailLevel,
        plot: Plot,
    ) {
        val yToScreen = tempScale(series.temps, plot)
        val curve = sampleCurve(data, series.temps, plot, yToScreen)
        if (curve.isNotEmpty()) drawTempArea(canvas, data, series.temps, curve, plot)
        // Without a curve, vertical lines on the main card start at the very top of the plot.
        val topAt: (Float) -> Float = if (curve.isEmpty()) { _ -> 0f } else { x -> yAt(curve, x) }
        drawHourLines(canvas, data, plot, detail, topAt)
        // Rain and wind are drawn after the coloured area and lines but before the curve stroke,
        // so the stroke stays on top of them.
        drawRain(canvas, data, series.rainBars, plot)
        drawWind(canvas, data, series.windMarks, plot)
        if (curve.isNotEmpty()) {
            drawCurveStroke(canvas, curve, plot)
            drawDividers(canvas, data, plot, detail, topAt)
            if (detail.showPills) {
                val capsules = series.pills.map { pill ->
                    Capsule(pill.timeMs, "${pill.valueC.roundToInt()}°",
                        Palette.heatColor(pill.valueC), pill.clampedToEdge)
                }
                drawCapsules(canvas, data, capsules, plot, null, plot.right, topAt)
            }
        }
    }

    private fun drawPrecipCard(
        canvas: Canvas,
        data: MeteogramData,
        series: CardSeries.Precip,
        detail: DetailLevel,
        plot: Plot,
    ) {
        // Storm points are collected once up front; the extra stroke is only drawn when both a
        // curve and at least one storm hour exist.
        val storms = series.points.filter { it.storm }
        drawValueCard(canvas, data, detail, plot,
            values = series.points.map { TimedValue(it.timeMs, it.mm) },
            top = series.topMm,
            colorOf = Precip::color,
            refLines = series.refLines,
            capsules = emptyList(),
        ) { curve ->
            if (curve.isEmpty() || storms.isEmpty()) return@drawValueCard
            val paint = Paint().apply {
                isAntiAlias = true
                color = Palette.STORM_STICK
                style = Paint.Style.STROKE
                // Slightly thinner than the black curve stroke (0.038 of height), so the black
                // shows as an edge around the yellow.
                strokeWidth = plot.height * (CURVE_STROKE_FRACTION_H - 2 * STORM_CURVE_BORDER_FRACTION_H)
                strokeCap = Paint.Cap.BUTT
                strokeJoin = Paint.Join.ROUND
            }
            val path = Path()
            curve.forEachIndexed { i, (fx, fy) ->
                if (i == 0) path.moveTo(fx, fy) else path.lineTo(fx, fy)
            }
            // Clip the curve stroke to the column of each storm hour.
            for (p in storms) {
                canvas.save()
                canvas.clipRect(
                    xBlock(data, p.timeMs, plot), 0f,
                    xBlock(data, p.timeMs + 3_600_000L, plot), plot.height,
                )
                canvas.drawPath(path, paint)
                canvas.restore()
            }
        }
    }

    private fun drawUvCard(
        canvas: Canvas,
        data: MeteogramData,
        series: CardSeries.Uv,
        detail: DetailLevel,
        plot: Plot,
    ) {
        drawValueCard(canvas, data, detail, plot,
            values = series.points.map { TimedValue(it.timeMs, it.uv) },
            top = Uv.TOP,
            colorOf = Uv::color,
            refLines = series.refLines,
            capsules = series.pills.map { pill ->
                Capsule(pill.timeMs, Uv.format(pill.uv), Uv.color(pill.uv), pill.clampedToEdge)
            },
        )
    }

    /**
     * Value card (precipitation/UV): coloured area under the curve scaled from the bottom up to
     * [top], hour and day lines, the curve stroke, optional [extras] drawn over it, reference
     * lines with labels on the right, and capsules at a fixed height near the top.
     */
    private fun drawValueCard(
        canvas: Canvas,
        data: MeteogramData,
        detail: DetailLevel,
        plot: Plot,
        values: List<TimedValue>,
        top: Double,
        colorOf: (Double) -> Int,
        refLines: List<RefLine>,
        capsules: List<Capsule>,
        extras: ((List<Pair<Float, Float>>) -> Unit)? = null,
    ) {
        val yToScreen = floorScale(top, plot)
        val curve = sampleCurve(data, values, plot, yToScreen)
        val topMargin = plot.height * DATA_TOP_FRACTION
        val allTop: (Float) -> Float = { topMargin }                  // vertical lines start at a fixed top
        val refTexts = refLabels(refLines, plot)
        // When there are no reference lines the width is 0 and labels and pills may run to the
        // plot's right edge.
        val refLabelLeft = plot.right - refLabelWidth(refTexts, plot) // time labels and capsules stay left of this
        // Text boxes of the reference labels and of the time labels, so the lines
        // crossing them leave a gap around the text.
        val refBoxes = refLabelBoxes(refLines, refTexts, yToScreen, plot)
        val timeBoxes = timeLabelBoxes(data, plot, detail, refLabelLeft)
        if (curve.isNotEmpty()) drawValueArea(canvas, data, values, colorOf, curve, plot)
        // Vertical lines leave gaps where they cross reference-label boxes, and horizontal
        // reference lines leave gaps at time labels, so no text is struck through.
        drawHourLines(canvas, data, plot, detail, allTop, refLabelLeft, refBoxes)
        drawDividers(canvas, data, plot, detail, allTop, refLabelLeft, refBoxes)
        if (curve.isNotEmpty()) drawCurveStroke(canvas, curve, plot)
        extras?.invoke(curve)                                         // over the curve (e.g. the storm stroke)
        // Reference lines go on last so they stay visible above the coloured area and curve.
        drawRefLines(canvas, refLines, refTexts, yToScreen, plot, timeBoxes)
        if (detail.showPills) {
            // Pills sit at a fixed height of one pill-height below the top margin; the curve only
            // decides a sideways shift.
            val pillTop = topMargin + plot.height * PILL_HEIGHT_FRACTION_H
            val pillAt: ((Float) -> Float)? =
                if (curve.isEmpty()) null else { x -> yAt(curve, x) } // dodge the curve
            drawCapsules(canvas, data, capsules, plot, pillAt, refLabelLeft) { pillTop }
        }
    }

    /** Area under a value curve, coloured per sample block by [colorOf]. */
    private fun drawValueArea(c: Canvas, data: MeteogramData, values: List<TimedValue>,
                              colorOf: (Double) -> Int, curve: List<Pair<Float, Float>>, plot: Plot) {
        val y1 = plot.height
        val area = Path().apply {
            // The area path runs along the curve and closes at the bottom edge, so only the part
            // under the curve is coloured.
            moveTo(curve.first().first, y1)
            curve.forEach { (x, y) -> lineTo(x, y) }
            lineTo(curve.last().first, y1)
            close()
        }
        val paint = Paint()
        c.save(); c.clipPath(area)
        // Each block uses the colour of its own sample up to the next sample's boundary; values
        // and curve come from the same list, so values is non-empty here.
        for (i in values.indices) {
            val x0 = xBlock(data, values[i].timeMs, plot)
            // the last block ends where the curve ends
            val x1 = if (i + 1 < values.size) xBlock(data, values[i + 1].timeMs, plot)
                     else curve.last().first.roundToInt().toFloat()
            paint.color = colorOf(values[i].value)
            c.drawRect(x0, 0f, x1, y1, paint)
        }
        c.restore()
    }

    private fun refLabelPaint(h: Float): Paint = Paint().apply {
        isAntiAlias = true; textSize = h * REF_LABEL_EM_FRACTION_H
        typeface = fontMedium; color = Palette.LABEL_DARK
        textAlign = Paint.Align.RIGHT
    }

    private fun refLabels(refLines: List<RefLine>, plot: Plot): List<String> {
        if (refLines.isEmpty()) return emptyList()
        val paint = refLabelPaint(plot.height)
        val full = refLines.map { it.label }
        // Short labels whenever the widest full label exceeds 18% of the plot width.
        return if (full.maxOf { paint.measureText(it) } <= plot.width * MAX_REF_LABEL_FRACTION_W) full
        else refLines.map { it.shortLabel }
    }

    private fun refLabelWidth(labels: List<String>, plot: Plot): Float {
        if (labels.isEmpty()) return 0f
        val paint = refLabelPaint(plot.height)
        // Adds the right inset of the labels plus a margin on the left, both proportional to
        // height.
        return labels.maxOf { paint.measureText(it) } + plot.height * (2 * LABEL_OFFSET_X_FRACTION_H)
    }

    private fun drawRefLines(
        c: Canvas,
        refLines: List<RefLine>,
        labels: List<String>,
        yToScreen: (Double) -> Float,
        plot: Plot,
        avoid: List<RectF> = emptyList(),
    ) {
        if (refLines.isEmpty()) return
        val lp = Paint().apply {
            color = Palette.REF_LINE
            strokeWidth = dp(REF_LINE_STROKE)
        }
        val paint = refLabelPaint(plot.height)
        val gap = plot.height * LABEL_GAP_FRACTION_H
        refLines.forEachIndexed { i, r ->
            val yv = yToScreen(r.mm)
            // Horizontal line with gaps around the time labels; label right-aligned above it.
            drawLineAvoiding(c, plot.left, plot.right, yv, false, lp, avoid, gap)
            // A missing label at index i falls back to the full label of that line.
            c.drawText(labels.getOrElse(i) { r.label }, plot.right - plot.height * LABEL_OFFSET_X_FRACTION_H,
                yv - plot.height * REF_LABEL_GAP_FRACTION_H, paint)
        }
    }

    /** Text boxes of the reference-line labels, same coordinates as [drawRefLines]. */
    private fun refLabelBoxes(
        refLines: List<RefLine>, labels: List<String>,
        yToScreen: (Double) -> Float, plot: Plot,
    ): List<RectF> {
        if (refLines.isEmpty()) return emptyList()
        val paint = refLabelPaint(plot.height)
        val right = plot.right - plot.height * LABEL_OFFSET_X_FRACTION_H
        return refLines.mapIndexed { i, r ->
            val text = labels.getOrElse(i) { r.label }
            // Must match the text position used in drawRefLines so the boxes line up with the
            // drawn text.
            val yv = yToScreen(r.mm) - plot.height * REF_LABEL_GAP_FRACTION_H
            RectF(right - paint.measureText(text), yv + paint.ascent(),
                right, yv + paint.descent())
        }
    }

    /** Bolds the text with a FILL_AND_STROKE outline;
     *  [fraction] = stroke width relative to the height [h]. */
    private fun thicken(paint: Paint, h: Float, fraction: Float): Paint {
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = h * fraction
        paint.strokeJoin = Paint.Join.ROUND
        return paint
    }

    /** Big value, bold and slightly thickened. */
    private fun bigPaint(h: Float): Paint = Paint().apply {
        isAntiAlias = true; textSize = h * PANEL_BIG_FRACTION_H
        typeface = fontBold; textAlign = Paint.Align.RIGHT; letterSpacing = TIGHT_LETTER_SPACING
        // A stroke of 0.5% of height, drawn with fill, thickens the glyphs beyond the bold weight.
        thicken(this, h, BIG_STROKE_FRACTION_H)
    }

    // secondary panel lines: grey
    private fun smallPaint(h: Float): Paint = Paint().apply {
        isAntiAlias = true; textSize = h * PANEL_SMALL_FRACTION_H
        typeface = fontMedium; textAlign = Paint.Align.RIGHT
        color = Palette.PANEL_DIM_TEXT
    }

    // humidity: tighter letter spacing
    private fun humidityPaint(h: Float): Paint = smallPaint(h).apply { letterSpacing = TIGHT_LETTER_SPACING }

    /** Trailing letter spacing of a paint; measureText()
     *  includes it and would bias right alignment. */
    private fun Paint.trailingSpace(): Float = letterSpacing * textSize

    /** Advance width without the trailing letter spacing. */
    private fun Paint.widthOf(text: String): Float = measureText(text) - trailingSpace()

    /**
     * The measured ink of a text: width, left offset from the drawing origin, and top/bottom
     * relative to the baseline. Measured by rasterizing the text.
     */
    private data class Ink(val width: Float, val left: Float, val top: Float, val bottom: Float) {
        val verticalCenter get() = (top + bottom) / 2
    }

    // Cache: the same labels repeat across renders → measure once.
    private val inkCache = HashMap<String, Ink>()

    /**
     * Results are cached by text, size, letter spacing and typeface; colour is not in the key
     * because only the ink box is stored. The cache is never trimmed, so every distinct label and
     * size stays for the renderer's lifetime.
     */
    private fun Paint.inkOf(text: String): Ink {
        val key = "$text|$textSize|$letterSpacing|$typeface"
        inkCache[key]?.let { return it }
        val fallback = Ink(widthOf(text), 0f, ascent(), descent())
        // Raster margin of ~0.5em on each side, so glyphs overhanging their advance aren't cut off.
        val pad = (textSize / 2f).toInt().coerceAtLeast(4)
        val bmpW = (measureText(text) + pad * 2).toInt().coerceAtLeast(4)
        val bmpH = (textSize * 2.0f).toInt().coerceAtLeast(4)
        val baseline = bmpH * 0.75f                  // baseline at 3/4 of the bitmap height
        // Any failure while rasterizing (for example a bitmap that cannot be allocated) falls back
        // to the advance width and font ascent/descent, and that fallback is cached like a
        // measured result.
        val ink: Ink = runCatching {
            val bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            cv.drawText(text, pad.toFloat(), baseline, Paint(this).apply { color = 0xFF000000.toInt() })
            val px = IntArray(bmpW * bmpH)
            bmp.getPixels(px, 0, bmpW, 0, 0, bmpW, bmpH)
            bmp.recycle()
            // bounding box of the pixels with alpha above 40; top/bottom relative to the baseline
            var x0 = -1; var x1 = -1; var yT = -1; var yB = -1
            for (y in 0 until bmpH) for (x in 0 until bmpW) {
                if ((px[y * bmpW + x] ushr 24) > 40) {
                    // x0 takes the smallest inked column, x1 the largest; rows are scanned
                    // top-down, so yT is set once by the first inked row and yB ends on the last
                    // one.
                    if (x0 < 0 || x < x0) x0 = x; if (x > x1) x1 = x; if (yT < 0) yT = y; yB = y
                }
            }
            // A text with no pixel above the alpha threshold (blank or whitespace) also falls back
            // to the metric box instead of a zero-width ink.
            if (x0 < 0) null
            else Ink((x1 - x0 + 1).toFloat(), (x0 - pad).toFloat(), (yT - baseline), (yB + 1 - baseline))
        }.getOrNull() ?: fallback
        inkCache[key] = ink
        return ink
    }

    // cloud line: light blue
    private fun cloudPaint(h: Float): Paint = smallPaint(h).apply { color = Palette.CLOUD_TEXT }

    // unit text (degree sign and letter): the big paint at a smaller size; [letter] doesn't change it
    private fun unitPaint(h: Float, letter: Boolean = false): Paint = bigPaint(h).apply {
        textSize = h * PANEL_UNIT_FRACTION_H
        thicken(this, h, UNIT_LETTER_STROKE_FRACTION_H)
    }

    /** First character of the unit ("°" of "°C"); the rest is the letter part. */
    private fun degreeOf(unit: String): String = unit.take(1)
    private fun letterOf(unit: String): String = unit.drop(1)

    /** Width of the unit block (degree + letter), slightly tightened. */
    private fun unitWidth(h: Float, unit: String): Float {
        if (unit.isBlank()) return 0f
        val deg = unitPaint(h); val letter = unitPaint(h, letter = true)
        // Adds back one trailing spacing so the gap between degree and letter is kept, then
        // tightens by 1.5% of height.
        return deg.widthOf(degreeOf(unit)) + letter.widthOf(letterOf(unit)) + deg.trailingSpace() +
               h * UNIT_DEGREE_KERN_FRACTION_H
    }

    private fun bigBlockWidth(h: Float, panel: PanelData): Float {
        val big = bigPaint(h)
        val numW = big.widthOf(panel.bigValue)
        if (panel.bigUnit.isBlank()) return numW
        // The gap is negative: the unit overlaps the value slightly. Worked example: for h = 100,
        // value width 120 and unit width 40, the block is 120 − 2.4 + 40 = 157.6 px.
        return numW + h * PANEL_UNIT_GAP_FRACTION_H + unitWidth(h, panel.bigUnit)
    }

    fun panelWidthPx(heightPx: Float, panel: PanelData): Float {
        val humP = humidityPaint(heightPx); val smP = smallPaint(heightPx); val cloP = cloudPaint(heightPx)
        val margin = heightPx * (2 * PANEL_PAD_FRACTION_H)
        val natural = maxOf(bigBlockWidth(heightPx, panel), humP.widthOf(panel.humidity),
            smP.widthOf(panel.wind), cloP.widthOf(panel.cloud)) + margin
        // Clamped to 0.885–1.5 × the height, rounded to whole pixels.
        return natural.coerceIn(heightPx * PANEL_MIN_FRACTION_H, heightPx * PANEL_MAX_FRACTION_H).roundToInt().toFloat()
    }

    /** Width of the meteogram area — what is left over from the panel and the city strip.
     *  Same formula as [render]. */
    fun plotWidthPx(widthPx: Float, heightPx: Float, panel: PanelData): Float {
        val panelW = panelWidthPx(heightPx, panel).coerceIn(0f, widthPx)
        val cityW = cityWidthPx(heightPx)
        // Must stay in step with render so callers can predict the plot width.
        return widthPx - panelW - cityW.coerceIn(0f, widthPx - panelW)
    }

    /** Width of the rotated city strip: 25% of the tile height. */
    private fun cityWidthPx(heightPx: Float) = (heightPx * 0.25f).roundToInt().toFloat()

    // ---- coordinates ----

    private fun xOf(data: MeteogramData, timeMs: Long, plot: Plot): Float =
        plot.left + data.fractionOf(timeMs) * plot.width

    /**
     * Boundary x of [timeMs], clamped into [plot] and snapped to a whole pixel,
     * so adjacent colour blocks meet without gaps.
     */
    private fun xBlock(data: MeteogramData, timeMs: Long, plot: Plot): Float =
        (plot.left + data.fractionOf(timeMs).coerceIn(0f, 1f) * plot.width).roundToInt().toFloat()

    /** The sky colour blocks: from the boundary xBlock(t) to the next boundary. */
    private fun drawSky(c: Canvas, data: MeteogramData, plot: Plot) {
        val slots = data.skyStops
        val paint = Paint()
        // Without sky stops the whole plot is filled with one default colour.
        if (slots.isEmpty()) { paint.color = Palette.NIGHT_CLEAR; c.drawRect(plot.left, 0f, plot.right, plot.height, paint); return }
        for (i in slots.indices) {
            val x0 = xBlock(data, slots[i].timeMs, plot)
            // The last sky block runs to the plot's right edge.
            val x1 = if (i + 1 < slots.size) xBlock(data, slots[i + 1].timeMs, plot) else plot.right
            paint.color = slots[i].argb
            c.drawRect(x0, 0f, x1, plot.height, paint)
        }
    }

    /** Curve of the series sampled as a monotone cubic, in screen coordinates. */
    private fun sampleCurve(
        data: MeteogramData,
        values: List<TimedValue>,
        plot: Plot,
        yOf: (Double) -> Float,
    ): List<Pair<Float, Float>> {
        // A curve needs at least two points; with fewer the caller skips area, stroke and pills.
        if (values.size < 2) return emptyList()
        val xs = DoubleArray(values.size) { xOf(data, values[it].timeMs, plot).toDouble() }
        val ys = DoubleArray(values.size) { values[it].value }
        // About one sample every 2 px of plot width, never fewer than 2.
        val steps = (plot.width / 2).toInt().coerceAtLeast(2)
        return MonotoneCurve.sample(xs, ys, steps).map { (x, v) -> x.toFloat() to yOf(v) }
    }

    /** Linear temperature → y scale between the series min and max — for the main card. */
    private fun tempScale(temps: List<TimedValue>, plot: Plot): (Double) -> Float {
        val minT = temps.minOfOrNull { it.value } ?: 0.0
        val maxT = temps.maxOfOrNull { it.value } ?: 0.0
        val yMax = plot.height * CURVE_TOP_FRACTION
        val yMin = plot.height * CURVE_BOTTOM_FRACTION
        return { t ->
            val span = maxT - minT
            // Almost flat series (span under 0.1) are drawn as a line across the middle of the
            // band rather than dividing by a near-zero span.
            if (span < 0.1) (yMax + yMin) / 2            // flat series
            else (yMin - (t - minT) / span * (yMin - yMax)).toFloat()
        }
    }

    /** Scale for the precipitation/UV cards: 0 at the bottom, `top` near the top edge,
     *  values above `top` clamped. */
    private fun floorScale(top: Double, plot: Plot): (Double) -> Float {
        val topMargin = plot.height * DATA_TOP_FRACTION
        // Worked example: with height 100 and top 11, a UV of 5.5 maps to y = 100 − 0.5 × 98.1 ≈
        // 51.
        return { v -> (plot.height - (v / top).coerceIn(0.0, 1.0) * (plot.height - topMargin)).toFloat() }
    }

    private fun yAt(curve: List<Pair<Float, Float>>, x: Float): Float {
        if (curve.isEmpty()) return 0f
        // Linear search from the end; x left of the first sample returns the first y and x past
        // the last returns the last y.
        val i = curve.indexOfLast { it.first <= x }
        if (i < 0) return curve.first().second
        if (i >= curve.size - 1) return curve.last().second
        val (x0, y0) = curve[i]; val (x1, y1) = curve[i + 1]
        // Equal x values return the left point's y instead of dividing by zero.
        return if (x1 == x0) y0 else y0 + (y1 - y0) * (x - x0) / (x1 - x0)
    }

    /**
     * Colour area under the curve: blocks coloured by the temperature of each sample,
     * clipped to the area under the curve.
     */
    private fun drawTempArea(c: Canvas, data: MeteogramData, temps: List<TimedValue>,
                             curve: List<Pair<Float, Float>>, plot: Plot) {
        val y1 = plot.height
        val area = Path().apply {
            moveTo(curve.first().first, y1)
            curve.forEach { (x, y) -> lineTo(x, y) }
            lineTo(curve.last().first, y1)
            close()
        }
        val paint = Paint()
        c.save(); c.clipPath(area)
        for (i in temps.indices) {
            val x0 = xBlock(data, temps[i].timeMs, plot)
            // the last block ends where the curve ends
            val x1 = if (i + 1 < temps.size) xBlock(data, temps[i + 1].timeMs, plot)
                     else curve.last().first.roundToInt().toFloat()
            paint.color = Palette.heatColor(temps[i].value)
            c.drawRect(x0, 0f, x1, y1, paint)
        }
        c.restore()
    }

    // ---- grid / axis: labels always at the bottom of the plot ----

    private fun linePaint() = Paint().apply {
        color = Palette.INK; strokeWidth = dp(LINE_STROKE)
    }

    private fun hourLinePaint() = Paint().apply {
        color = Palette.INK; strokeWidth = dp(HOUR_LINE_STROKE)
    }

    private fun labelPaint(h: Float) = Paint().apply {
        isAntiAlias = true; textSize = h * LABEL_EM_FRACTION_H
        typeface = fontMedium; color = Palette.LABEL_DARK; textAlign = Paint.Align.LEFT
    }

    private fun drawLabel(c: Canvas, text: String, x: Float, plot: Plot, paint: Paint,
                          rightLimit: Float = plot.right) {
        val box = labelBox(text, x, plot, paint, rightLimit) ?: return
        c.drawText(text, box.left, plot.height * LABEL_BASELINE_FRACTION_H, paint)
    }

    /** Text box of a time label, or null when it would pass [rightLimit]. */
    private fun labelBox(text: String, x: Float, plot: Plot, paint: Paint,
                         rightLimit: Float): RectF? {
        val left = x + plot.height * LABEL_OFFSET_X_FRACTION_H
        // A label whose text would cross the limit is dropped entirely instead of being cut.
        if (left + paint.measureText(text) > rightLimit) return null   // doesn't fit before the limit
        val y = plot.height * LABEL_BASELINE_FRACTION_H
        return RectF(left, y + paint.ascent(), left + paint.measureText(text), y + paint.descent())
    }

    /** Text boxes of the time labels (hour numbers and/or day labels) shown at
     *  the level [detail] — so the reference lines leave gaps there. */
    private fun timeLabelBoxes(data: MeteogramData, plot: Plot, detail: DetailLevel,
                               rightLimit: Float): List<RectF> {
        val paint = labelPaint(plot.height)
        val boxes = mutableListOf<RectF>()
        if (detail.showHourNumbers)
            for (tick in data.ticks)
                labelBox(tick.hourOfDay.toString(),
                    xOf(data, tick.timeMs, plot), plot, paint, rightLimit)?.let(boxes::add)
        if (detail.showDayLabels)
            for (day in data.dividers)
                labelBox(day.label, xOf(data, day.timeMs, plot), plot, paint, rightLimit)
                    ?.let(boxes::add)
        return boxes
    }

    private fun drawSegment(c: Canvas, fixed: Float, vertical: Boolean, start: Float, end: Float,
                            paint: Paint) {
        if (end <= start) return
        if (vertical) c.drawLine(fixed, start, fixed, end, paint) else c.drawLine(start, fixed, end, fixed, paint)
    }

    /**
     * Straight line at [fixed] (vertical if [vertical]) from [from] to [to], with gaps where it
     * crosses the boxes [avoid] (padded by [pad]).
     */
    private fun drawLineAvoiding(
        c: Canvas, from: Float, to: Float, fixed: Float, vertical: Boolean,
        paint: Paint, avoid: List<RectF>, pad: Float,
    ) {
        val cuts = avoid.mapNotNull { r ->
            val f0 = if (vertical) r.left  else r.top
            val f1 = if (vertical) r.right else r.bottom
            // Only boxes whose span covers the line's fixed coordinate (with padding) create a
            // gap.
            if (fixed !in (f0 - pad)..(f1 + pad)) return@mapNotNull null
            if (vertical) (r.top - pad) to (r.bottom + pad) else (r.left - pad) to (r.right + pad)
        }.sortedBy { it.first }

        var pos = from
        for ((s, e) in cuts) {
            // Gaps are sorted by start; overlapping gaps are merged by moving pos to the furthest
            // end seen.
            if (e <= pos) continue
            if (s > pos) drawSegment(c, fixed, vertical, pos, min(s, to), paint)
            pos = max(pos, e)
            if (pos >= to) return
        }
        drawSegment(c, fixed, vertical, pos, to, paint)
    }

    private fun drawHourLines(
        c: Canvas,
        data: MeteogramData,
        plot: Plot,
        detail: DetailLevel,
        topAt: (Float) -> Float,
        rightLimit: Float = plot.right,
        avoid: List<RectF> = emptyList(),
    ) {
        val bottom = plot.height
        val lp = hourLinePaint()
        val labels = labelPaint(plot.height)
        val gap = plot.height * LABEL_GAP_FRACTION_H
        for (tick in data.ticks) {
            val x = xOf(data, tick.timeMs, plot)
            drawLineAvoiding(c, topAt(x), bottom, x, true, lp, avoid, gap)
            if (detail.showHourNumbers) drawLabel(c, tick.hourOfDay.toString(), x, plot, labels, rightLimit)
        }
    }

    private fun drawDividers(
        c: Canvas,
        data: MeteogramData,
        plot: Plot,
        detail: DetailLevel,
        topAt: (Float) -> Float,
        rightLimit: Float = plot.right,
        avoid: List<RectF> = emptyList(),
    ) {
        val bottom = plot.height
        val lp = linePaint()
        val labels = labelPaint(plot.height)
        val gap = plot.height * LABEL_GAP_FRACTION_H
        for (day in data.dividers) {
            val x = xOf(data, day.timeMs, plot)
            drawLineAvoiding(c, topAt(x), bottom, x, true, lp, avoid, gap)
            if (detail.showDayLabels) drawLabel(c, day.label, x, plot, labels, rightLimit)
        }
    }

    // ---- rain and wind marks ----

    private fun drawRain(canvas: Canvas, data: MeteogramData, rainBars: List<RainBar>, plot: Plot) {
        val rainPaint = Paint().apply { isAntiAlias = true; color = Palette.RAIN_STICK }
        val snowPaint = Paint().apply { isAntiAlias = true; color = Palette.SNOW_STICK }
        val stormPaint = Paint().apply { isAntiAlias = true; color = Palette.STORM_STICK }
        for (bar in rainBars) {
            val x0 = xOf(data, bar.startMs, plot)
            val x1 = xOf(data, bar.endMs, plot)
            val width = (x1 - x0) * STICK_WIDTH_FRACTION
            val bx = x0 + (x1 - x0 - width) / 2f
            // A storm bar always gets at least one row so the storm colour can show.
            val rows = maxOf(bar.rows, if (bar.storm) 1 else 0)
            for (k in 0 until rows) {
                val ry = k * dp(STICK_HEIGHT + STICK_GAP)                  // rows stack down from the top
                val paint = when {
                    // In a storm the lowest row is yellow; the others stay snow-white or
                    // rain-blue.
                    bar.storm && k == rows - 1 -> stormPaint
                    bar.snow -> snowPaint
                    else -> rainPaint
                }
                canvas.drawRoundRect(RectF(bx, ry, bx + width, ry + dp(STICK_HEIGHT)),
                    dp(STICK_RADIUS), dp(STICK_RADIUS), paint)
            }
        }
    }

    private fun drawWind(canvas: Canvas, data: MeteogramData, windMarks: List<WindMark>, plot: Plot) {
        val paint = Paint().apply { isAntiAlias = true; color = Palette.INK }
        val size = plot.height * ARROW_HEIGHT_FRACTION_H
        val step = plot.height * ARROW_STEP_FRACTION_H
        val baseY = plot.height - plot.height * ARROW_BOTTOM_MARGIN_FRACTION_H
        for (mark in windMarks) {
            val x0 = xOf(data, mark.startMs, plot)
            val x1 = xOf(data, mark.endMs, plot)
            val center = (x0 + x1) / 2f
            val half = (x1 - x0) * ARROW_WIDTH_FRACTION / 2f
            for (i in 0 until mark.arrows) {
                // Arrows stack upward from near the bottom, one per step.
                val y1 = baseY - i * step; val y0 = y1 - size
                val tip = Path().apply {
                    moveTo(center - half, y0); lineTo(center - half, y1)
                    lineTo(center + half, (y0 + y1) / 2f); close()
                }
                canvas.drawPath(tip, paint)
            }
        }
    }

    private fun drawCurveStroke(c: Canvas, curve: List<Pair<Float, Float>>, plot: Plot) {
        val paint = Paint().apply {
            isAntiAlias = true; color = Palette.INK; style = Paint.Style.STROKE
            strokeWidth = plot.height * CURVE_STROKE_FRACTION_H; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        val line = Path()
        curve.forEachIndexed { i, (x, y) -> if (i == 0) line.moveTo(x, y) else line.lineTo(x, y) }
        c.drawPath(line, paint)
    }

    // ---- capsules ----

    /** Value label drawn as a pill; [clampedToEdge] pins it to the nearer plot edge. */
    private data class Capsule(val timeMs: Long, val label: String, val color: Int, val clampedToEdge: Boolean)

    /**
     * When the curve passes too close below the pill at [cx0], scans the pill's own day in
     * 6 px steps for a spot with more clearance; stays at [cx0] if it already fits there.
     */
    private fun clearOfArea(
        cx0: Float, timeMs: Long, capW: Float, capBottom: Float,
        areaTop: (Float) -> Float, data: MeteogramData, plot: Plot,
    ): Float {
        val gap = dp(PILL_SAFETY_MARGIN)
        val c0 = clearance(capW, areaTop, cx0)
        /**
         * Clearance is a y coordinate, so a larger value means the area top lies further below the
         * pill; clear means the area starts more than 2 dp below the pill's bottom edge.
         */
        if (c0 > capBottom + gap) return cx0                      // already clear → no move
        /**
         * The day is taken in the data's own time zone, so the scan never moves a pill across a
         * day divider.
         */
        val date = LocalDate.ofInstant(Instant.ofEpochMilli(timeMs), data.zone)
        fun blockX(t: Long): Float = xOf(data, t, plot)
        val dayStart = blockX(date.atStartOfDay(data.zone).toInstant().toEpochMilli())
        val dayEnd = blockX(date.plusDays(1).atStartOfDay(data.zone).toInstant().toEpochMilli())
        val r = capW / 2
        val lo = max(dayStart, plot.left + r)
        val hi = min(dayEnd, plot.right - r)
        var bestX = cx0
        var bestC = c0
        var x = lo
        /**
         * The scan always tests the start point lo, then every 6 px up to hi; if the day's span is
         * narrower than the pill (lo > hi) nothing is tested and cx0 is kept.
         */
        while (x <= hi) {                                         // scan in 6 px steps
            val c = clearance(capW, areaTop, x)
            // Before a clear spot is known, any spot that is clear or simply has more clearance
            // than the best so far wins; afterwards only clear spots nearer to cx0 can replace it.
            val move = if (bestC > capBottom + gap)
                // Once a clear spot is known, only a closer clear spot replaces it.
                c > capBottom + gap && abs(x - cx0) < abs(bestX - cx0)
            else
                c > capBottom + gap || c > bestC
            if (move) { bestC = c; bestX = x }
            x += 6f
        }
        return bestX
    }

    /** Smallest y of the area top across [cx − capW/2, cx + capW/2] (lower = closer to the pill). */
    private fun clearance(capW: Float, areaTop: (Float) -> Float, cx: Float): Float {
        val r = capW / 2
        var m = Float.MAX_VALUE
        var x = cx - r
        // Sampled every 4 px from the left edge; the right edge itself is only sampled when capW
        // is a multiple of 4.
        while (x <= cx + r) { m = min(m, areaTop(x)); x += 4f }
        return m
    }

    private fun drawCapsules(
        c: Canvas,
        data: MeteogramData,
        capsules: List<Capsule>,
        plot: Plot,
        areaTop: ((Float) -> Float)?,
        rightLimit: Float,
        topAt: (Float) -> Float,
    ) {
        val h = plot.height
        val paint = Paint().apply {
            isAntiAlias = true; textSize = h * PILL_EM_FRACTION_H
            typeface = fontBold; textAlign = Paint.Align.LEFT; letterSpacing = PILL_LETTER_SPACING
        }
        val capFill = Paint().apply { isAntiAlias = true; color = Palette.PILL_BG }
        // right edge of the last drawn pill; a pill overlapping it is skipped
        var lastRight = Float.NEGATIVE_INFINITY
        for (cap in capsules) {
            val label = cap.label
            val ink = paint.inkOf(label)
            val capW = ink.width + h * (2 * PILL_PAD_H_FRACTION_H)
            val capH = h * PILL_HEIGHT_FRACTION_H
            var cx = xOf(data, cap.timeMs, plot)
            if (cap.clampedToEdge)
                // Clamped pills go to whichever plot edge is nearer their time, 4 dp inside it,
                // and are later skipped by the area dodging.
                cx = if (abs(cx - plot.left) < abs(cx - plot.right)) plot.left + capW / 2 + dp(PILL_EDGE_MARGIN)
                     else plot.right - capW / 2 - dp(PILL_EDGE_MARGIN)
            // keep the pill 2 dp inside the plot and left of [rightLimit]
            val minCx = plot.left + capW / 2 + dp(PILL_SAFETY_MARGIN)
            // When the allowed range is narrower than the pill, maxCx is raised to minCx so
            // coerceIn never gets an inverted range and the pill sits at the left bound.
            val maxCx = (rightLimit - capW / 2 - dp(PILL_SAFETY_MARGIN)).coerceAtLeast(minCx)
            cx = cx.coerceIn(minCx, maxCx)
            val baseY = topAt(cx)
            // shift sideways to clear the area below (within the same day)
            if (areaTop != null && !cap.clampedToEdge) {
                cx = clearOfArea(cx, cap.timeMs, capW, baseY + capH / 2, areaTop, data, plot)
                    .coerceIn(minCx, maxCx)
            }
            val left = cx - capW / 2
            // Capsules are drawn in list order and a pill is dropped, not shifted, when it would
            // start within 2 dp of the previous one; the list is expected in ascending time for
            // this to work.
            if (left < lastRight + dp(PILL_SAFETY_MARGIN)) continue                   // overlaps the previous pill → skip
            val right = cx + capW / 2
            lastRight = right
            val radius = capH / 2
            val margin = dp(PILL_SAFETY_MARGIN) + radius
            // The same guard against an inverted range: on a very short plot the pill is pinned to
            // the top margin.
            val y = baseY.coerceIn(margin, (h - radius - dp(PILL_SAFETY_MARGIN)).coerceAtLeast(margin))
            c.drawRoundRect(RectF(left, y - radius, right, y + radius), radius, radius, capFill)
            paint.color = cap.color
            // Baseline is chosen so the middle of the measured ink, not of the font metrics, falls
            // on y.
            val baseline = y - ink.verticalCenter                      // centre the measured ink vertically
            // Subtracting ink.left cancels the glyph's side bearing so the ink box is centred on
            // cx.
            c.drawText(label, cx - ink.width / 2 - ink.left, baseline, paint)
        }
    }

    // ---- left panel: values ----

    private fun drawPanel(c: Canvas, panel: PanelData, panelW: Float, h: Float) {
        if (panelW <= 0f) return                                   // no room for the panel
        c.drawRect(0f, 0f, panelW, h, Paint().apply { color = Palette.PANEL_BG })

        // all panel texts are right-aligned at this x
        val valuePaint = bigPaint(h).apply { color = panel.bigColor ?: 0xFFFFFFFF.toInt() }
        // Everything in the panel is right-aligned to this x; it moves left past the unit before
        // the big value is drawn.
        var right = panelW - h * PANEL_PAD_FRACTION_H

        fun draw(text: String, yFrac: Float, paint: Paint) {
            if (text.isBlank()) return
            // Adding the trailing spacing back moves right-aligned text so its last glyph, not its
            // spacing, ends at the edge.
            c.drawText(text, right + paint.trailingSpace(), h * yFrac, paint)   // visual right edge
        }
        draw(panel.humidity, PANEL_HUMIDITY_BASELINE_FRACTION_H, humidityPaint(h))
        draw(panel.cloud, PANEL_CLOUD_BASELINE_FRACTION_H, cloudPaint(h))
        draw(panel.wind, PANEL_WIND_BASELINE_FRACTION_H, smallPaint(h))

        if (panel.bigUnit.isNotBlank()) {
            val y = h * PANEL_UNIT_BASELINE_FRACTION_H
            val ring = h * UNIT_DEGREE_KERN_FRACTION_H
            val letter = unitPaint(h, letter = true).apply { color = valuePaint.color }
            val deg = unitPaint(h).apply { color = valuePaint.color }
            val letterS = letterOf(panel.bigUnit)
            c.drawText(letterS, right + letter.trailingSpace(), y, letter)
            val letterRight = right - letter.widthOf(letterS)
            c.drawText(degreeOf(panel.bigUnit), letterRight - ring, y, deg)
            // Moves the right edge left by the unit block, with a 2.4% overlap, matching
            // bigBlockWidth.
            right = right - unitWidth(h, panel.bigUnit) - h * PANEL_UNIT_GAP_FRACTION_H
        }
        if (panel.bigValue.isNotBlank())
            c.drawText(panel.bigValue, right + valuePaint.trailingSpace(), h * PANEL_BIG_BASELINE_FRACTION_H, valuePaint)
    }

    /** Right-hand strip: city name rotated 90°, with an optional warning triangle on top,
     *  red for [AlertLevel.RED], amber otherwise. */
    private fun drawCity(c: Canvas, city: String, left: Float, cityW: Float, h: Float,
                         alert: AlertLevel?) {
        if (cityW <= 0f) return
        c.drawRect(left, 0f, left + cityW, h, Paint().apply { color = Palette.PANEL_BG })
        var textTop = 0f
        if (alert != null) {
            val s = h * ALERT_TRIANGLE_FRACTION_H                         // triangle size
            val cx = left + cityW / 2f
            val cy = h * CITY_PAD_FRACTION_H
            val color = if (alert == AlertLevel.RED) Palette.SEVERITY_RED else Palette.SEVERITY_YELLOW
            val stroke = s * ALERT_TRIANGLE_CORNER_FRACTION
            // The outline adds half the stroke on each side, so the filled side is shortened to
            // keep the whole triangle about size s.
            val side = s - 3 * stroke                  // leaves room for the rounded outline
            val inset = stroke * 2f
            val ty1 = cy + inset; val ty0 = ty1 + side
            // Half the base of an equilateral triangle of height side is side/√3.
            val half = side / sqrt(3f)
            val triangle = Path().apply {
                moveTo(cx, ty1); lineTo(cx + half, ty0); lineTo(cx - half, ty0); close()
            }
            c.drawPath(triangle, Paint().apply {
                isAntiAlias = true; this.color = color
                style = Paint.Style.FILL_AND_STROKE; strokeWidth = inset; strokeJoin = Paint.Join.ROUND
            })
            val mk = Paint().apply { isAntiAlias = true; this.color = Palette.INK }
            val w = s * 0.13f
            c.drawRoundRect(cx - w / 2f, cy + s * 0.36f, cx + w / 2f, cy + s * 0.70f, w / 2f, w / 2f, mk)
            c.drawCircle(cx, cy + s * 0.85f, s * 0.075f, mk)
            textTop = cy + s
        }
        if (city.isBlank()) return
        val paint = TextPaint().apply {
            isAntiAlias = true; textSize = h * CITY_TEXT_FRACTION_H
            typeface = fontMedium; color = Palette.CITY_TEXT; textAlign = Paint.Align.CENTER
        }
        // The rotated name runs from below the triangle to 16% of height above the bottom;
        // ellipsized to fit that length.
        val maxLen = (h - h * 0.16f) - textTop
        if (maxLen <= 0f) return
        val label = TextUtils.ellipsize(city, paint, maxLen, TextUtils.TruncateAt.END).toString()
        val cxr = left + cityW / 2f
        val cyr = (textTop + h) / 2f
        c.save()
        c.rotate(90f, cxr, cyr)
        // Offsets by half the ascent plus descent so the text is centred vertically on the
        // rotation point.
        c.drawText(label, cxr, cyr - (paint.descent() + paint.ascent()) / 2f, paint)
        c.restore()
    }
    private data class Plot(val left: Float, val width: Float, val height: Float) {
        val right get() = left + width
    }
}
