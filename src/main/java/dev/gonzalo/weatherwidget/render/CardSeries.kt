/*
 * Holds one detail page's chart data as one of three sealed variants, so an exhaustive `when` over
 * CardSeries must handle Main, Precip and Uv, and adding a variant breaks such expressions until
 * updated.
 */
package dev.gonzalo.weatherwidget.render

/** Series del detalle ampliable, tipadas por cada tarjeta/página. */
sealed interface CardSeries {
    data class Main(
        val temps: List<TimedValue>,
        val rainBars: List<RainBar>,
        val windMarks: List<WindMark>,
        val pills: List<Pill>,
    ) : CardSeries
    data class Precip(
        val points: List<PrecipPoint>,
        val topMm: Double,
        val refLines: List<RefLine>,
    ) : CardSeries
    data class Uv(
        val points: List<UvPoint>,
        val refLines: List<RefLine>,
        val pills: List<UvPill>,
    ) : CardSeries
}
