/*
 * Renders images from data URLs or typed image data. SVG is drawn through a shared painter cache,
 * and raster formats are decoded with Skia into a Compose bitmap. Parse failures are logged and
 * show no image. ImageFromDataUrl then emits a Spacer carrying the modifier. ImageFromData emits a
 * Spacer only for null input.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import org.jetbrains.skia.Image
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared across compositions and threads. ConcurrentHashMap.computeIfAbsent does not store a null
 * result, so an SVG that fails to parse is parsed again on the next call.
 */
private val svgCache = ConcurrentHashMap<ByteArray, JSvgPainter?>()
private val svgLoader = SVGLoader()

/**
 * Any Throwable from parsing is logged and turned into null, so a bad image does not throw out of
 * the composable.
 */
private fun loadSvgPainter(data: ByteArray): JSvgPainter? {
  return try {
    JSvgPainter(data)
  } catch (t: Throwable) {
    Logger.warn(t, "Failed to parse SVG Image")
    null
  }
}

@Composable
fun ImageFromDataUrl(
  imageContent: DataUrl?,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null
) {
  // Extraction reruns only when the DataUrl changes. The pair holds the media type first and the
  // raw bytes second.
  val content = remember(imageContent) { imageContent?.let { mediaTypeToRawData(it) } }
  if (content != null && content.first == "image/svg+xml") {
    svgCache.computeIfAbsent(content.second) { data -> loadSvgPainter(data) }?.let {
      Image(
        it,
        contentDescription,
        modifier,
        alpha = alpha,
        colorFilter = colorFilter
      )
      return
    }
  } else if (content != null) {
    // Decoded once per DataUrl hash. A decode failure is remembered as null, so it is not retried
    // on recomposition and falls through to the Spacer.
    val imageContentBitmap = remember(imageContent.hashCode()) {
      try {
        content.second.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
      } catch (t: Throwable) {
        Logger.warn(t, "Failed to parse bitmap image")
        null
      }
    }
    if (imageContentBitmap != null) {
      Image(
        imageContentBitmap,
        contentDescription,
        modifier,
        alpha = alpha,
        colorFilter = colorFilter
      )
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
  alpha: Float = DefaultAlpha,
  colorFilter: ColorFilter? = null
) {
  if (imageData == null) {
    Spacer(modifier = modifier)
    return
  }

  val imageType = imageData.type
  when (imageType) {
    ImageType.SVG -> svgCache.computeIfAbsent(imageData.content) { data -> loadSvgPainter(data) }
      ?.let {
        Image(
          painter = it,
          contentDescription = contentDescription,
          modifier = modifier,
          alpha = alpha,
          colorFilter = colorFilter,
        )
      }
    else -> {
      // Same Skia decoding as the data URL path, remembered per hash of the content byte array.
      val imageBitmap = remember(imageData.content.hashCode()) {
        try {
          Image.makeFromEncoded(imageData.content).toComposeImageBitmap()
        } catch (t: Throwable) {
          Logger.warn(t, "Failed to parse bitmap image")
          null
        }
      }
      imageBitmap?.let {
        Image(
          bitmap = it,
          contentDescription = contentDescription,
          alpha = alpha,
          colorFilter = colorFilter,
          modifier = modifier
        )
      }
    }
  }

}

/**
 * A saturation of 0 maps every color to its gray level while leaving alpha unchanged, giving a
 * grayscale rendering.
 */
fun ColorFilter.Companion.blackAndWhite():ColorFilter {
  return colorMatrix(ColorMatrix().also {
    it.setToSaturation(0f)
  })
}
