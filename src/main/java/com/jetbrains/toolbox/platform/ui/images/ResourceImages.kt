package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.ui.images.impl.decode
import org.tinylog.kotlin.Logger

/**
 * The image in [reader]'s resources named [name] (".svg" is added when it names no extension).
 * With [isDark], its dark variant `<name>_dark.<ext>` is read when there is one. A [themed] image
 * is drawn in the tint of the place that shows it; otherwise in its own colours. A missing or
 * unreadable resource is blank.
 */
fun resourceImage(reader: ResourceReader, name: String, isDark: Boolean = false, themed: Boolean = true): SourceImage {
  val path = if (name.substringAfterLast('/').contains('.')) name else "$name.svg"
  val type = if (path.endsWith(".png", ignoreCase = true)) ImageType.PNG else ImageType.SVG
  val darkPath = path.substringBeforeLast('.') + "_dark." + path.substringAfterLast('.')
  val bytes = (if (isDark) reader.get(darkPath) else null) ?: reader.get(path)
  if (bytes == null) {
    Logger.warn("Image resource $path is missing")
    return SourceImage.Blank
  }
  return ImageData(bytes, type, withMask = themed).decode() ?: SourceImage.Blank
}
