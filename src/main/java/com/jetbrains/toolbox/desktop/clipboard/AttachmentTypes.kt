package com.jetbrains.toolbox.desktop.clipboard

import com.jetbrains.toolbox.desktop.image.ImageBitmap
import okio.Path

/**
 * The kinds of attachment the clipboard knows, named by MIME type.
 */
object AttachmentTypes {
  object Text {
    val PLAIN = AttachmentType<String>("text/plain")
    val HTML = AttachmentType<String>("text/html")
    val URI = AttachmentType<String>("text/uri-list")
  }

  object Image {
    val IMAGE = AttachmentType<ImageBitmap>("image/*")
  }

  object Application {
    /** Files, as a list of their paths. */
    val FILES = AttachmentType<List<Path>>("application/x-java-file-list")
  }
}
