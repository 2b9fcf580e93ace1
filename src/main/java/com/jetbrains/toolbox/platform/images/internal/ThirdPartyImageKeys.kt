package com.jetbrains.toolbox.platform.images.internal

import com.jetbrains.toolbox.platform.image.imageKey

/** Image keys for third-party assets, such as operating system logos. */
internal object ThirdPartyImageKeys {
  val windows = imageKey(ThirdPartyImageKeys::class, "windows")
}
