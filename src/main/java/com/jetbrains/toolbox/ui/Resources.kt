/*
 * Supplies bundled images: a logo built once from a classpath resource, and painters for classpath
 * resources chosen by file extension.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.ui.components.JSvgPainter
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.cachingUiImage

data object Resources {
    private val appLogo: UiImage = jvmResourceReader().image(
        path = "toolbox.png",
    ).cachingUiImage

    @Composable
    fun appLogo(): Painter = appLogo.resolveImage().painter()

    /**
     * Painter for the icon at [resourcePath], relative to the classpath root: a [JSvgPainter] for
     * svg files, otherwise a [BitmapPainter].
     */
    @Composable
    fun painterFor(resourcePath: String): Painter {
        // Sets the calling thread's context class loader to this object's loader before reading,
        // and it stays set after the call returns.
        Thread.currentThread().contextClassLoader = this::class.java.classLoader
        // Bytes are read once per path and remembered across recompositions; a missing resource
        // throws at the !!, and the painter itself is rebuilt on every recomposition.
        val bytes = remember(resourcePath) {
            javaClass.getResourceAsStream("/${resourcePath}")!!.use { it.readBytes() }
        }
        // Matching is case-sensitive on the text after the last dot, so "icons/logo.SVG" goes to
        // the bitmap branch.
        return when (resourcePath.substringAfterLast('.')) {
            "svg" -> JSvgPainter(bytes)
            else -> BitmapPainter(bytes.decodeToImageBitmap())
        }
    }
}
