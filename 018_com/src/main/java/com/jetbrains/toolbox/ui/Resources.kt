package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.ui.components.JSvgPainter

/**
 * Helper class for retrieving a [Painter] for given icon path.
 *
 * @param resourcePath the path to the icon relative to the classpath root.
 * @return A [JSvgPainter] for svg files, otherwise a [BitmapPainter], that will render the icon.
 */
object Resources {

    @Composable
    fun painterFor(resourcePath: String): Painter {
        // Sets the thread's context class loader, and it stays set after this call returns.
        Thread.currentThread().contextClassLoader = this::class.java.classLoader
        // Bytes are cached per path across recompositions, but the painter is rebuilt each time.
        val bytes = remember(resourcePath) {
            // Throws if the resource is missing.
            javaClass.getResourceAsStream("/${resourcePath}")!!.use { it.readBytes() }
        }
        // The extension check is case-sensitive, so "SVG" goes to the bitmap decoder.
        val painter = when (resourcePath.substringAfterLast('.')) {
            "svg" -> JSvgPainter(bytes)
            else -> BitmapPainter(bytes.decodeToImageBitmap())
        }
        return painter
    }

}
