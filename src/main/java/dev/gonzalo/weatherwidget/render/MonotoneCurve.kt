package dev.gonzalo.weatherwidget.render

import kotlin.math.max
import kotlin.math.sqrt

/** Fritsch–Carlson monotone cubic interpolation: a smooth curve that never
 *  overshoots between samples (no dips below the local minimum, no spikes above the
 *  local maximum). */
object MonotoneCurve {

    /** Samples `[xs]/[ys]` (knots with strictly increasing `xs`) at [samples]
     *  evenly-spaced x positions across the full x-range, returning `(x, y)` pairs. */
    fun sample(xs: DoubleArray, ys: DoubleArray, samples: Int): List<Pair<Double, Double>> {
        require(xs.size == ys.size)
        // With zero or one knot there is nothing to interpolate, so the knots are returned as they
        // are and [samples] is ignored.
        if (xs.size < 2) return xs.indices.map { xs[it] to ys[it] }

        val n = xs.size
        // The slope of each interval. Equal neighbouring xs would divide by zero, which is why xs
        // must strictly increase.
        val secant = DoubleArray(n - 1) { (ys[it + 1] - ys[it]) / (xs[it + 1] - xs[it]) }
        val derivative = DoubleArray(n)
        // The end tangents copy the slope of their only neighbouring interval.
        derivative[0] = secant[0]
        derivative[n - 1] = secant[n - 2]
        for (i in 1 until n - 1) {
            derivative[i] =
                if (secant[i - 1] * secant[i] <= 0) 0.0
                else (secant[i - 1] + secant[i]) / 2.0
        }
        // Clamp the tangents into the monotone region (Fritsch–Carlson).
        for (i in 0 until n - 1) {
            val delta = secant[i]
            // On a flat interval both end tangents become zero, so the curve stays flat between
            // the two equal samples.
            if (delta == 0.0) {
                derivative[i] = 0.0
                derivative[i + 1] = 0.0
            } else {
                val a = derivative[i] / delta
                val b = derivative[i + 1] / delta
                val h = a * a + b * b
                // If (a, b) falls outside the circle of radius 3, it is scaled back onto that
                // circle. This keeps the curve monotone on the interval. For example, a = b = 3
                // gives h = 18 and t ≈ 0.707.
                if (h > 9.0) {
                    val t = 3.0 / sqrt(h)
                    derivative[i] = t * a * delta
                    derivative[i + 1] = t * b * delta
                }
            }
        }

        val result = ArrayList<Pair<Double, Double>>(samples)
        val x0 = xs.first()
        val x1 = xs.last()
        var segment = 0
        // Keeps the step divisor at 1 or more, so samples = 1 yields only x0 instead of dividing
        // by zero.
        val steps = max(samples, 2)
        for (s in 0 until samples) {
            val x = x0 + (x1 - x0) * s / (steps - 1).toDouble()
            // Sample x only ever increases, so the segment index only moves forward, and the whole
            // pass is linear. The index stops at n - 2, so the last interval also covers x1.
            while (segment < n - 2 && x > xs[segment + 1]) segment++
            val h = xs[segment + 1] - xs[segment]
            // Clamped so that floating-point drift at x1 cannot push t slightly past 1.
            val t = ((x - xs[segment]) / h).coerceIn(0.0, 1.0)
            val t2 = t * t
            val t3 = t2 * t
            val y =
                (2 * t3 - 3 * t2 + 1) * ys[segment] +
                    (t3 - 2 * t2 + t) * h * derivative[segment] +
                    (-2 * t3 + 3 * t2) * ys[segment + 1] +
                    (t3 - t2) * h * derivative[segment + 1]
            result.add(x to y)
        }
        return result
    }
}
