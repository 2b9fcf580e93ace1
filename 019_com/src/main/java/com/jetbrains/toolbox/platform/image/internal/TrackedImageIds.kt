package com.jetbrains.toolbox.platform.image.internal

import kotlinx.coroutines.channels.Channel
import org.jetbrains.annotations.ApiStatus

/**
 * The ids of images that stored data names (written or read through [PersistentImageIdSerializer]):
 * the image manager keeps these in its cache file. Unbounded, so sending never waits or drops.
 */
@ApiStatus.Internal
val trackedImageIds = Channel<ImageId>(Channel.UNLIMITED)
