/*
 * Implements ExeIconProvider by handing the path to the ImageCache exeIcon extension and returning
 * its image id or null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId

class ExeIconProviderImpl(
    private val imageCache: ImageCache
) : ExeIconProvider {
    override suspend fun getExeIcon(executable: okio.Path): ImageId? {
        return imageCache.exeIcon(executable)
    }
}
