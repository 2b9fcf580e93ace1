/*
 * Draws images in Compose from either a data URL or an ImageData, and shows a rounded placeholder
 * when there is nothing to draw. Both public entry points pick an SVG path or a bitmap path by
 * type. Each path decodes the bytes on first use and keeps the result in a shared concurrent map,
 * so later compositions with equal content reuse it. An extension also supplies a grayscale color
 * filter.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType

import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.skia.Image

internal val svgLoader = SVGLoader()

// Decoded images are cached by their content bytes.
private val svgCache = ConcurrentHashMap<ByteArrayKey, Painter>()
private val bitmapCache = ConcurrentHashMap<ByteArrayKey, ImageBitmap>()

@Composable
fun ImageFromDataUrl(
  imageContent: DataUrl?,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null
) {
  // Parsing is remembered per imageContent, so it reruns only when the URL changes; a null URL or
  // a null parse result both end in the placeholder.
  val imageData = remember(imageContent) { imageContent?.let { mediaTypeToRawData(it) } }
  if (imageData == null) {
    Fallback(modifier)
    return
  }
  val (mediaType, rawData) = imageData
  // Only the exact type "image/svg+xml" goes to the SVG path; every other media type is handed to
  // the bitmap decoder.
  if (mediaType == "image/svg+xml") {
    SvgImage(rawData, modifier, contentDescription, alpha, colorFilter)
  } else {
    BitmapImage(rawData, modifier, contentDescription, alpha, colorFilter)
  }
}

@Composable
fun ImageFromData(
  imageData: ImageData?,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null
) {
  if (imageData == null) {
    Fallback(modifier)
    return
  }
  val content = imageData.content
  // The caller's filter applies only to images marked withMask; for example, blackAndWhite()
  // passed with an image whose withMask is false draws it unfiltered.
  val filter = if (colorFilter != null && imageData.withMask) colorFilter else null
  when (imageData.type) {
    ImageType.SVG -> SvgImage(content, modifier, contentDescription, alpha, filter)
    else -> BitmapImage(content, modifier, contentDescription, alpha, filter)
  }
}

@Composable
private fun SvgImage(
  content: ByteArray,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null
) {
  // computeIfAbsent runs the decoder only for bytes not yet cached, so each distinct content is
  // turned into a painter once.
  val painter = svgCache
    .computeIfAbsent(content.key()) {
      JSvgPainter(it.bytes)
    }
  Image(painter, contentDescription, modifier, alpha = alpha, colorFilter = colorFilter)
}

@Composable
private fun BitmapImage(
  content: ByteArray,
  modifier: Modifier = Modifier,
  contentDescription: String? = null,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null
) {
  val bitmap = bitmapCache
    .computeIfAbsent(content.key()) {
      Image.makeFromEncoded(it.bytes).toComposeImageBitmap()
    }
  Image(bitmap, contentDescription, modifier, alpha = alpha, colorFilter = colorFilter)
}

/**
 * Spacer has no size of its own, so the placeholder is visible only if the modifier gives it one.
 */
@Composable
private fun Fallback(modifier: Modifier = Modifier) =
  Spacer(
    modifier.background(
      color = ImagePlaceholderBackgroundColor.current,
      shape = RoundedCornerShape(ImagePlaceholderCornerRadius)
    )
  )

fun ColorFilter.Companion.blackAndWhite(): ColorFilter {
  val matrix = ColorMatrix()
  // Saturation 0 replaces each color with its luminance, giving grayscale while alpha stays
  // unchanged.
  matrix.setToSaturation(0f)
  return ColorFilter.colorMatrix(matrix)
}

private fun ByteArray.key() = ByteArrayKey(this)

private val ImagePlaceholderBackgroundColor = CrystalPalette.General.hover

private val ImagePlaceholderCornerRadius = 0.5.unit
