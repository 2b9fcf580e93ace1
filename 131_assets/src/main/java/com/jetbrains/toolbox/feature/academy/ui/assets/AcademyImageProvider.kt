/*
 * Supplies the academy feature's images by key. resolveImage returns null for any key not
 * qualified by AcademyImageKeys, then picks the image by the key's short name. "learn" and "stats"
 * come from the lazily built vectors, and "filter" is read as an SVG through the resource reader.
 */
package com.jetbrains.toolbox.feature.academy.ui.assets

import com.jetbrains.toolbox.feature.academy.ui.assets.vector.learn
import com.jetbrains.toolbox.feature.academy.ui.assets.vector.stats
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

/**
 * Provides images or references to Feature image resources based on [ImageKey].
 */
class AcademyImageProvider: ImageProvider {
    /**
     * The reader is rooted at "images/", so "filter.svg" below resolves inside that resource
     * folder.
     */
    private val reader = jvmResourceReader(this, "images/")
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        if (!key.isQualifiedBy(AcademyImageKeys::class)) {
            return null
        }

        // isDark is not consulted, so both themes get the same image, and any other short name
        // throws IllegalStateException from error().
        return when(key.shortName) {
            "learn" -> learn.sourceImage
            "stats" -> stats.sourceImage
            "filter" -> reader.resourceImage("filter.svg", false)
            else -> error("Unknown image key: $key")
        }
    }
}
