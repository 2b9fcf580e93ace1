package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.ui.images.PainterSourceImage
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import java.io.ByteArrayInputStream
import org.jetbrains.skia.Image
import org.tinylog.kotlin.Logger

/**
 * The image these bytes hold, or null when they do not decode. A mask image takes the tint of the
 * place that shows it; others keep their own colours.
 */
fun ImageData.decode(): SourceImage? = try {
  when (type) {
    ImageType.SVG -> {
      val document = SVGLoader().load(ByteArrayInputStream(bytes), null, LoaderContext.createDefault())
      if (document == null) {
        Logger.warn("Failed to parse SVG image")
        null
      } else {
        PainterSourceImage(withMask) { JSvgPainter(document) }
      }
    }
    ImageType.PNG -> {
      val bitmap = Image.makeFromEncoded(bytes).toComposeImageBitmap()
      PainterSourceImage(withMask) { BitmapPainter(bitmap) }
    }
  }
} catch (e: Exception) {
  Logger.warn(e, "Failed to decode $type image")
  null
}
