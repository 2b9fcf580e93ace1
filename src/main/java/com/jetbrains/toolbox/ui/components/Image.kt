/*
 * Renders an image given either as a data URL or as typed image data, choosing between an SVG
 * painter and a bitmap decoded through Skia. SVG painters live in a shared cache keyed by the raw
 * bytes, so identical documents are parsed once across all call sites, while bitmaps are
 * remembered per composition. Every failure is logged and replaced by an empty Spacer carrying the
 * same modifier, so layout still gets a placeholder.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType

import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.skia.Image
import org.tinylog.kotlin.Logger

/**
 * Keys are byte lists because lists compare by content and arrays by identity; a null parse result
 * is not stored by computeIfAbsent, so a failing SVG is reparsed on each call.
 */
private val svgCache = ConcurrentHashMap<List<Byte>, JSvgPainter?>()
internal val svgLoader = SVGLoader()

@Composable
fun ImageFromDataUrl(
    imageContent: DataUrl?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // A null URL, or any exception from reading the raw data, becomes null here and leads to the
    // Spacer fallback.
    val image = imageContent?.let { runCatching { it.mediaType to it.rawData() }.getOrNull() }

    // Each failure leaves this block through return@run and reaches the shared Spacer, while each
    // success returns from the whole function so no Spacer is emitted.
    run {
        if (image == null) return@run

        val (mediaType, imageData) = image

        // Only this exact media type takes the SVG path; any other type is tried as a bitmap.
        if (mediaType == "image/svg+xml") {
            val painter = svgCache.computeIfAbsent(imageData.toList()) {
                runCatching {
                    JSvgPainter(imageData)
                }.onFailure {
                    Logger.warn(it, "Failed to parse SVG Image")
                }.getOrNull()
            } ?: return@run

            Image(painter, contentDescription, modifier, alpha = alpha, colorFilter = colorFilter)
            return
        } else {
            // A failed decode is remembered as null until the data URL's hash changes.
            val image: ImageBitmap = remember(imageContent.hashCode()) {
                runCatching {
                    @Suppress("MagicNumber")
                    Image.makeFromEncoded(imageData).toComposeImageBitmap()
                }.onFailure {
                    Logger.warn(it, "Failed to parse bitmap image")
                }.getOrNull()
            } ?: return@run

            Image(image, contentDescription, modifier, alpha = alpha, colorFilter = colorFilter)
            return
        }
    }

    Spacer(modifier)
}

@Composable
fun ImageFromData(
    imageData: ImageData?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    if (imageData == null) { // TODO add error icon
        Spacer(modifier)
        return
    }

    val content = imageData.content

    @Suppress("MagicNumber")
    when (imageData.type) {
        ImageType.SVG -> {
            // ImageData.type selects the SVG branch here instead of a media type string, and SVG
            // painters share the same cache as the data-URL path.
            val painter = svgCache.computeIfAbsent(content.toList()) {
                runCatching {
                    JSvgPainter(content)
                }.onFailure {
                    Logger.warn(it, "Failed to parse SVG Image")
                }.getOrNull()
            } ?: return Spacer(modifier)

            Image(painter, contentDescription, modifier, alpha = alpha, colorFilter = colorFilter)
        }
        else -> {
            // A ByteArray hash is based on identity, so passing a new array with the same bytes
            // decodes the image again.
            val image: ImageBitmap = remember(content.hashCode()) {
                runCatching {
                    Image.makeFromEncoded(content).toComposeImageBitmap()
                }.onFailure {
                    Logger.warn(it, "Failed to parse bitmap image")
                }.getOrNull()
            } ?: return Spacer(modifier)

            Image(image, contentDescription, modifier, alpha = alpha, colorFilter = colorFilter)
        }
    }
}
