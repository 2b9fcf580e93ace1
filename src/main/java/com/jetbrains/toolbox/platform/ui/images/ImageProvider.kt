package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Answers the image keys of its own key set; null for the keys of other sets. Providers are found
 * through `META-INF/services` (see [com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver]).
 */
interface ImageProvider {
  fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage?
}
