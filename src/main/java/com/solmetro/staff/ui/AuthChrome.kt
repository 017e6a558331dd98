/*
 * Draws decorative Compose Canvas backdrops whose shapes are all placed as fractions of the canvas
 * width and height, so they stretch to any size. StaffAuthWaveBackground fills the area with a
 * solid color, adds a curved wedge in the top-left corner and two overlapping wave bands along the
 * bottom, and in light mode a faint building silhouette. StaffHospitalCorner draws only that
 * silhouette in a small fixed box. Both call the private drawHospital helper, which paints the
 * building inside whatever rectangle it is given.
 */
package com.solmetro.staff.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

@Composable
fun StaffAuthWaveBackground(modifier: Modifier = Modifier, dark: Boolean = false) {
    // Each color has a dark and a light choice; the silhouette color has no dark choice because it
    // is drawn only when dark is false.
    val bg = if (dark) Color(0xFF0F1B1E) else StaffColors.background
    val topWave = if (dark) Color(0xFF1B5E52).copy(alpha = 0.35f) else StaffColors.green.copy(alpha = 0.58f)
    val topDeep = if (dark) Color(0xFF1B5E52).copy(alpha = 0.28f) else StaffColors.greenDark.copy(alpha = 0.72f)
    val bottomWave = if (dark) Color(0xFF14403F).copy(alpha = 0.5f) else StaffColors.greenDark.copy(alpha = 0.78f)
    val bottomAccent = if (dark) Color(0xFF14403F).copy(alpha = 0.4f) else StaffColors.emerald.copy(alpha = 0.50f)
    val lightSilhouette = StaffColors.green.copy(alpha = 0.22f)

    Canvas(modifier = modifier.fillMaxSize()) {
        // Painted first so every later shape lands on top of the solid fill.
        drawRect(bg)
        val w = size.width
        val h = size.height

        // Wedge runs along the top edge to 55% of the width, then curves down to the left edge at
        // 16% of the height; close() joins it back to the origin.
        val top = Path().apply {
            moveTo(0f, 0f)
            lineTo(w * 0.55f, 0f)
            cubicTo(w * 0.35f, h * 0.08f, w * 0.18f, h * 0.02f, 0f, h * 0.16f)
            close()
        }
        drawPath(top, Brush.verticalGradient(listOf(topDeep, topWave)))

        val bottomOuter = Path().apply {
            moveTo(0f, h)
            lineTo(w, h)
            lineTo(w, h * 0.76f)
            cubicTo(w * 0.72f, h * 0.68f, w * 0.38f, h * 0.86f, 0f, h * 0.72f)
            close()
        }
        // The inner band starts lower than the outer one (84% and 82% of the height against 76%
        // and 72%) and is drawn after it, so the outer band shows as a strip above it.
        val bottomInner = Path().apply {
            moveTo(0f, h)
            lineTo(w, h)
            lineTo(w, h * 0.84f)
            cubicTo(w * 0.68f, h * 0.76f, w * 0.28f, h * 0.92f, 0f, h * 0.82f)
            close()
        }
        drawPath(bottomOuter, bottomWave)
        drawPath(bottomInner, bottomAccent)

        // Drawn last so it sits over both bands, starting 62% across and 78% down.
        if (!dark) {
            drawHospital(lightSilhouette, w, h, baseX = w * 0.62f, baseY = h * 0.78f, width = w * 0.28f, height = h * 0.14f)
        }
    }
}

@Composable
fun StaffHospitalCorner(modifier: Modifier = Modifier) {
    val color = Color(0xFF3AB8B0).copy(alpha = 0.08f)
    // In this 140 by 110 dp box the block spans 8% to 92% of the width and 42% to 92% of the
    // height, and the tower reaches up to 0.42 - 0.45 × 0.50 = 19.5% of the height.
    Canvas(modifier.width(140.dp).height(110.dp)) {
        drawHospital(color, size.width, size.height, baseX = size.width * 0.08f, baseY = size.height * 0.42f, width = size.width * 0.84f, height = size.height * 0.50f)
    }
}

/**
 * baseY is the main block's top edge; the tower rises above it at 36% of the block's width and 45%
 * of its height, and the cross and windows are placed relative to the same box.
 */
private fun DrawScope.drawHospital(color: Color, w: Float, h: Float, baseX: Float, baseY: Float, width: Float, height: Float) {
    drawRect(color, Offset(baseX, baseY), Size(width, height))
    drawRect(color, Offset(baseX + width * 0.32f, baseY - height * 0.45f), Size(width * 0.36f, height * 0.45f))
    // The tower spans 32% to 68% of the block width, so its middle is at 50%; cy sits 28% of the
    // block height above baseY, inside the tower's 45%, so the cross stays within it.
    val cx = baseX + width * 0.5f
    val cy = baseY - height * 0.28f
    drawLine(Color.White.copy(alpha = 0.25f), Offset(cx - width * 0.08f, cy), Offset(cx + width * 0.08f, cy), strokeWidth = 3f)
    drawLine(Color.White.copy(alpha = 0.25f), Offset(cx, cy - width * 0.08f), Offset(cx, cy + width * 0.08f), strokeWidth = 3f)
    // Three rows by four columns: the last window ends at 0.12 + 3 × 0.20 + 0.10 = 82% of the
    // width and the last row at 0.18 + 2 × 0.22 + 0.12 = 74% of the height, so every window stays
    // inside the block.
    for (row in 0..2) {
        for (col in 0..3) {
            drawRect(
                Color.White.copy(alpha = 0.08f),
                Offset(baseX + width * 0.12f + col * width * 0.20f, baseY + height * 0.18f + row * height * 0.22f),
                Size(width * 0.10f, height * 0.12f)
            )
        }
    }
}
