/*
 * Draws images in Compose from either a data URL or typed image data. SVG content goes to a
 * painter path and everything else goes to a Skia bitmap decode. Both entry points show a fallback
 * placeholder when given no data, and the bitmap path also does so when decoding throws. Decoding
 * runs inside LaunchedEffect, so nothing is drawn until its state is set. SVG painters are reused
 * across compositions through svgCache.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType

import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.skia.Image

internal val svgLoader = SVGLoader()

// Parsed SVG painters shared across compositions, keyed by the SVG bytes.
private val svgCache = ConcurrentHashMap<ByteArrayKey, Painter>()

@Composable
fun ImageFromDataUrl(
    imageContent: DataUrl?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // Remembered per DataUrl, so the media type and bytes are extracted again only when the URL
    // changes. A null URL yields null and the placeholder.
    val imageData = remember(imageContent) {
        imageContent?.let(::mediaTypeToRawData)
    }
    if (imageData == null) {
        ImagePlaceholder.Fallback(modifier)
    } else {
        val (mediaType, rawData) = imageData
        // Only the exact string "image/svg+xml" takes the SVG path; every other media type is
        // handed to the bitmap decoder.
        if (mediaType == "image/svg+xml") {
            SvgImage(rawData, modifier, contentDescription, alpha, colorFilter)
        } else {
            BitmapImage(rawData, modifier, contentDescription, alpha, colorFilter)
        }
    }
}

@Composable
fun ImageFromData(
    imageData: ImageData?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    if (imageData == null) {
        ImagePlaceholder.Fallback(modifier)
    } else {
        // Any ImageType other than SVG goes to the bitmap decoder.
        when (imageData.type) {
            ImageType.SVG -> SvgImage(imageData.content, modifier, contentDescription, alpha, colorFilter)
            else -> BitmapImage(imageData.content, modifier, contentDescription, alpha, colorFilter)
        }
    }
}

@Composable
private fun SvgImage(
    content: ByteArray,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    val key = ByteArrayKey(content)
    // Remembered per key, so new content resets the holder to null until the effect assigns a
    // painter.
    val painter = remember(key) { mutableStateOf<Painter?>(null) }
    val fallback = ImagePlaceholder.default
    LaunchedEffect(key) {
        // A cache hit skips building a JSvgPainter; on a miss, the new painter is stored for later
        // compositions with equal bytes.
        painter.value = svgCache[key] ?: JSvgPainter(content, fallback).also { svgCache[key] = it }
    }
    val svgPainter = painter.value
    // While the painter is null nothing is drawn, with no placeholder, unlike the bitmap path.
    if (svgPainter != null) {
        Image(svgPainter, contentDescription, modifier = modifier, alpha = alpha, colorFilter = colorFilter)
    }
}

@Composable
private fun BitmapImage(
    content: ByteArray,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    val key = ByteArrayKey(content)
    val bitmap = remember(key) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(key) { mutableStateOf(false) }
    // Any Exception from decoding or conversion sets failed instead of propagating out of the
    // effect.
    LaunchedEffect(key) {
        try {
            bitmap.value = Image.makeFromEncoded(content).toComposeImageBitmap()
        } catch (e: Exception) {
            failed.value = true
        }
    }
    // A decoded bitmap takes precedence; while decoding is pending, neither branch draws anything.
    val image = bitmap.value
    if (image != null) {
        Image(image, contentDescription, modifier = modifier, alpha = alpha, colorFilter = colorFilter)
    } else if (failed.value) {
        ImagePlaceholder.Fallback(modifier)
    }
}


/**
 * Saturation 0 maps each colour to its gray luminance value.
 */
fun ColorFilter.Companion.blackAndWhite(): ColorFilter = colorMatrix(
    ColorMatrix().apply { setToSaturation(0f) }
)
