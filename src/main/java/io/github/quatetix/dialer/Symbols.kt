/*
 * Draws a named line icon on a Compose Canvas. Each shape is written in units of a 24x24 grid, and
 * a scale transform maps those units onto the canvas size. The name string selects a branch that
 * either adds segments to one shared Path or draws circles straight away. After the branch, that
 * Path is stroked once with round caps, so a name with no branch draws nothing.
 */
package io.github.quatetix.dialer

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

@Composable
fun Symbol(name: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Symbols are laid out on a 24x24 grid, stretched to the canvas size
        val sx = size.width / 24f
        val sy = size.height / 24f
        // Scaling about Offset.Zero keeps grid point (0,0) at the top-left. Radii and stroke
        // widths scale too: on a 48x48 canvas, sx is 2, so point (12,12) lands at (24,24) and a
        // 1.7 stroke becomes 3.4 px wide. On a non-square canvas, sx and sy differ and stroke
        // widths stretch unevenly.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            val p = Path()
            when (name) {
                "phone" -> {
                    p.moveTo(7f, 3f); p.lineTo(3f, 5f); p.cubicTo(3f, 13f, 11f, 21f, 19f, 21f)
                    p.lineTo(21f, 17f); p.lineTo(16f, 13f); p.lineTo(13f, 16f); p.cubicTo(10f, 15f, 8f, 13f, 7f, 10f)
                    p.lineTo(10f, 7f); p.close()
                }
                "keypad" -> {
                    // The nine dots are filled circles drawn directly, so the Path stays empty and
                    // the final stroke adds nothing.
                    for (y in listOf(4f, 11f, 18f)) for (x in listOf(5f, 12f, 19f)) drawCircle(color, 1.6f, Offset(x, y))
                }
                "person" -> {
                    // The head outline is drawn at once, while the shoulder curve goes into the
                    // Path and is stroked later with the other segments.
                    drawCircle(color, 4f, Offset(12f, 7f), style = Stroke(1.7f)); p.moveTo(3f, 22f); p.cubicTo(3f, 11f, 21f, 11f, 21f, 22f)
                }
                "search" -> {
                    drawCircle(color, 7f, Offset(10f, 10f), style = Stroke(1.7f)); p.line(15f, 15f, 22f, 22f)
                }
                "backspace" -> { p.moveTo(8f, 5f); p.lineTo(21f, 5f); p.lineTo(21f, 19f); p.lineTo(8f, 19f); p.lineTo(2f, 12f); p.close(); p.line(11f, 9f, 17f, 15f); p.line(17f, 9f, 11f, 15f) }
                "speaker" -> { p.moveTo(3f, 9f); p.lineTo(8f, 9f); p.lineTo(13f, 4f); p.lineTo(13f, 20f); p.lineTo(8f, 15f); p.lineTo(3f, 15f); p.close(); p.moveTo(17f, 7f); p.cubicTo(22f, 9f, 22f, 15f, 17f, 17f) }
                "mute" -> { p.moveTo(9f, 10f); p.lineTo(9f, 5f); p.cubicTo(9f, 1f, 15f, 1f, 15f, 5f); p.lineTo(15f, 11f); p.cubicTo(15f, 15f, 9f, 15f, 9f, 11f); p.line(5f, 10f, 5f, 12f); p.cubicTo(5f, 20f, 19f, 20f, 19f, 12f); p.line(12f, 19f, 12f, 23f); p.line(2f, 2f, 22f, 22f) }
                "filter" -> { p.line(3f, 6f, 21f, 6f); p.line(6f, 12f, 18f, 12f); p.line(9f, 18f, 15f, 18f) }
                "back" -> { p.line(15f, 4f, 7f, 12f); p.line(7f, 12f, 15f, 20f) }
                "close" -> { p.line(5f, 5f, 19f, 19f); p.line(19f, 5f, 5f, 19f) }
                "hold" -> { p.line(8f, 5f, 8f, 19f); p.line(16f, 5f, 16f, 19f) }
                "number-sign" -> { p.line(10f, 4f, 8f, 20f); p.line(16f, 4f, 14f, 20f); p.line(5f, 9f, 20f, 9f); p.line(4f, 15f, 19f, 15f) }
                "asterisk" -> { p.line(12f, 4f, 12f, 20f); p.line(5f, 8f, 19f, 16f); p.line(5f, 16f, 19f, 8f) }
                "star" -> { p.moveTo(12f, 2f); p.lineTo(15f, 8f); p.lineTo(22f, 9f); p.lineTo(17f, 14f); p.lineTo(18f, 21f); p.lineTo(12f, 18f); p.lineTo(6f, 21f); p.lineTo(7f, 14f); p.lineTo(2f, 9f); p.lineTo(9f, 8f); p.close() }
                "more" -> { for (x in listOf(4f, 12f, 20f)) drawCircle(color, 1.6f, Offset(x, 12f)) }
                "incoming" -> { p.line(19f, 5f, 5f, 19f); p.line(5f, 9f, 5f, 19f); p.line(5f, 19f, 15f, 19f) }
                "arrow" -> { p.line(5f, 19f, 19f, 5f); p.line(9f, 5f, 19f, 5f); p.line(19f, 5f, 19f, 15f) }
                "clock" -> { drawCircle(color, 10f, Offset(12f, 12f), style = Stroke(1.7f)); p.line(12f, 6f, 12f, 12f); p.line(12f, 12f, 16f, 14f) }
                "info" -> { drawCircle(color, 10f, Offset(12f, 12f), style = Stroke(1.7f)); drawCircle(color, 1f, Offset(12f, 7f)); p.line(12f, 11f, 12f, 17f) }
            }
            // One stroke covers every segment that any branch added to the Path.
            drawPath(p, color, style = Stroke(width = 1.7f, cap = StrokeCap.Round))
        }
    }
}

/**
 * Each call starts a new subpath with moveTo, so segments that meet, like the two in "back", are
 * joined only by their round caps and not by a line join.
 */
private fun Path.line(x1: Float, y1: Float, x2: Float, y2: Float) { moveTo(x1, y1); lineTo(x2, y2) }
