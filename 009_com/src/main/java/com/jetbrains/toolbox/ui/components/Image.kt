/*
 * Renders an image in Compose from either a data URL or an ImageData value, drawing SVG as a
 * density-aware vector painter and any other content as a Skia-decoded bitmap. Both composables
 * cache the decoded result with remember, so parsing reruns only when the content's hash key
 * changes, and they log decode failures instead of throwing. Null, unparseable or undecodable
 * input emits a Spacer with the same modifier, so the caller's layout still applies.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import org.jetbrains.skia.Image
import org.tinylog.kotlin.Logger

@Composable
fun ImageFromDataUrl(
  imageContent: DataUrl?,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  alpha: Float = 1.0f
) {
  // A null DataUrl skips parsing entirely; the pair's first element is matched as a media type
  // string and its second supplies the encoded bytes.
  val parsedMedia = imageContent?.let {
    mediaTypeToRawData(imageContent)
  }

  if(parsedMedia == null) {
    Spacer(modifier)
    return
  }
  when (parsedMedia.first) {
    "image/svg+xml" -> {
      val density = LocalDensity.current
      // Keyed on density too, because the SVG painter is built for a given density; a density
      // change rebuilds the painter.
      val painter = remember(imageContent.hashCode(), density) {
        try {
          val inputStream = parsedMedia.second.inputStream()
          inputStream.use {
            loadSvgPainter(inputStream, density)
          }
        } catch (t: Throwable) {
          Logger.warn("Failed to parse SVG Image: ${t.message}")
          // Returning null rather than rethrowing lets rendering fall through to the Spacer after
          // the when.
          null
        }
      }

      if (painter != null) {
        androidx.compose.foundation.Image(painter, contentDescription, modifier, alpha = alpha)
        return
      }
    }
    else -> {
      // No density key here, since the decoded bitmap's pixels don't depend on screen density.
      val image = remember(imageContent.hashCode()) {
        try {
          Image.makeFromEncoded(parsedMedia.second).toComposeImageBitmap()
        } catch (t: Throwable) {
          Logger.warn("Failed to parse bitmap image: ${t.message}")
          null
        }
      }
      if (image != null) {
        androidx.compose.foundation.Image(image, contentDescription, modifier, alpha = alpha)
        return
      }
    }
  }

  Spacer(modifier)
}

@Composable
fun ImageFromData(
  imageData: ImageData?,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  alpha: Float = 1.0f
) {
  if (imageData == null) {
    Spacer(modifier)
    return
  }

  // Every ImageType other than SVG takes the raster path and is decoded by Skia.
  when (imageData.type) {
    ImageType.SVG -> {
      val density = LocalDensity.current
      val painter = remember(imageData.content.hashCode(), density) {
        try {
          val inputStream = imageData.content.inputStream()
          inputStream.use {
            loadSvgPainter(inputStream, density)
          }
        } catch (t: Throwable) {
          Logger.warn("Failed to parse SVG Image: ${t.message}")
          null
        }
      }

      if (painter != null) {
        androidx.compose.foundation.Image(painter, contentDescription, modifier, alpha = alpha)
        return
      }
    }
    else -> {
      val image = remember(imageData.content.hashCode()) {
        try {
          Image.makeFromEncoded(imageData.content).toComposeImageBitmap()
        } catch (t: Throwable) {
          Logger.warn("Failed to parse bitmap image: ${t.message}")
          null
        }
      }
      if (image != null) {
        androidx.compose.foundation.Image(image, contentDescription, modifier, alpha = alpha)
        return
      }
    }
  }

  Spacer(modifier)
}
