/*
 * Keeps an unbounded channel of image ids seen during serialization, and resolves an id through
 * the image manager, giving null when none is set.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId

import kotlinx.coroutines.channels.Channel

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal val trackedImageIds = Channel<ImageId>(Channel.UNLIMITED)

internal fun ImageId.resolve(): ImageData? {
  return ImageManager.INSTANCE?.resolve(this)
}
