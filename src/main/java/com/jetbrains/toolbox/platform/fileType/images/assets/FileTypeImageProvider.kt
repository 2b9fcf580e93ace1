package com.jetbrains.toolbox.platform.fileType.images.assets

import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

/**
 * Provides all images associated with [FileTypeImageKeys] by mapping their short names to corresponding resources
 * under the `file-types/` directory. These resources are loaded at runtime and converted into [SourceImage] objects.
 */
public class FileTypeImageProvider : ImageProvider {
    /**
     * Returns null for keys outside FileTypeImageKeys without reading any resource.
     */
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        // We only support images from the `FileTypeImageKeys` category.
        if (!key.isQualifiedBy(FileTypeImageKeys::class)) return null

        // The key's short name is used as the resource name under `file-types/`, and isDark is
        // passed through unchanged for resourceImage to apply.
        return resourceImage(FileTypeImageResources.reader, key.shortName(), isDark)
    }
}
