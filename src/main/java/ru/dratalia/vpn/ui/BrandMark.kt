/*
 * Draws the bundled brand_mark.png asset as a square of the given size, decoding it once per
 * context. When the asset cannot be opened or decoded, an empty box of the same size is drawn
 * instead, so the layout is the same either way.
 */
package ru.dratalia.vpn.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp

@Composable
fun BrandMark(size: Dp) {
    val context = LocalContext.current
    // Keying remember on the context keeps the decoded bitmap across recompositions. runCatching
    // turns an open or decode exception into null, and a null result from decodeStream also yields
    // null.
    val bitmap = remember(context) {
        runCatching {
            context.assets.open("brand_mark.png").use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            painter = BitmapPainter(bitmap),
            contentDescription = "",
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(modifier = Modifier.size(size))
    }
}
