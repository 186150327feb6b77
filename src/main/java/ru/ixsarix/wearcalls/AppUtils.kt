/*
 * Renders a Compose vector image into an ARGB_8888 Android bitmap whose size is given in dp, so
 * the icon can go where a Bitmap is needed instead of a painter. The vector is drawn once and the
 * bitmap is kept across recompositions.
 */
package ru.ixsarix.wearcalls

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

@Composable
fun ImageVector.toBitmap(
    width: Dp,
    height: Dp,
): Bitmap {
    val density = LocalDensity.current
    val painter = rememberVectorPainter(image = this)
    // Sizes are truncated to whole pixels, e.g. 24.dp at density 2.75 gives 66 px; a size under
    // one pixel becomes 0, which createBitmap rejects.
    val widthPx = with(density) {width.toPx().toInt()}
    val heightPx = with(density) {height.toPx().toInt()}
    // Keyed only on the vector and the two dp sizes, so later recompositions with the same inputs
    // return the same bitmap.
    val bitmap = remember(this, width, height) {
        val bitmap = Bitmap.createBitmap(
            widthPx,
            heightPx,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap.asImageBitmap())
        val cds = CanvasDrawScope()
        // Layout direction is fixed to left-to-right, whatever the locale.
        val layoutDirection = LayoutDirection.Ltr
        // draw() saves and restores the canvas around the block itself
        cds.draw(density, layoutDirection, canvas,
            Size(widthPx.toFloat(), heightPx.toFloat())) {
            // The painter scales the vector to fill the whole bitmap area.
            with(painter) { draw(size) }
        }
        bitmap
    }
    return bitmap
}
