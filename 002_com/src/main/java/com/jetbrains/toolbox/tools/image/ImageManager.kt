/*
 * Declares conversion of text or a file path into image data, its serializer, and a reverse lookup
 * of the path, through one global instance.
 */
package com.jetbrains.toolbox.tools.image

import kotlinx.serialization.KSerializer
import okio.Path

interface ImageManager {

  fun convert(text : String) : ImageData?
  fun convert(path: Path) : ImageData?
  val serializer : KSerializer<ImageData>
  fun getPathOrNull(imageData: ImageData) : Path?

  companion object {
    lateinit var INSTANCE : ImageManager
  }
}
