package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

/**
 * Resolves image keys for one theme: asks each [ImageProvider] (registered in
 * `META-INF/services/com.jetbrains.toolbox.platform.ui.images.ImageProvider`) in turn and keeps the
 * first answer. A key that no provider answers is blank.
 */
class ImageResolver(private val themeData: ThemeData) {
  private val images = ConcurrentHashMap<ImageKey, SourceImage>()

  fun resolveImage(key: ImageKey): SourceImage = images.getOrPut(key) {
    providers.firstNotNullOfOrNull { it.resolveImage(key, themeData.isDark) } ?: run {
      Logger.warn("No image provider knows $key")
      SourceImage.Blank
    }
  }

  private companion object {
    val providers: List<ImageProvider> by lazy {
      ServiceLoader.load(ImageProvider::class.java, ImageProvider::class.java.classLoader).toList()
    }
  }
}

/** The image resolver for the theme of the composition. */
val LocalImageResolver = staticCompositionLocalOf<ImageResolver> { error("No ImageResolver is provided") }
