/*
 * Stores an executable's icon in ImageCache under an id built from its path, loading the image
 * data on the IO dispatcher.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImageCache.exeIcon(
    executable: okio.Path,
): ImageId? {
    val id = ImageId("exe:$executable")
    val cached = cacheImage(id) {
        withContext(context = Dispatchers.IO) {
            exeImageData(executable)
        }
    }
    // The id is returned only when cacheImage reports true; otherwise callers get null.
    return if (cached) id else null
}
