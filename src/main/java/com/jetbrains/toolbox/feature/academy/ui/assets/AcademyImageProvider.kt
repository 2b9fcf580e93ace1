/*
 * Resolves image keys that belong to AcademyImageKeys into drawable sources. Three short names
 * load SVG files through a resource reader, while rocket and learn come from vectors built in
 * code. Keys with any other owner give null. The isDark flag is never read, so light and dark
 * themes get the same asset.
 */
package com.jetbrains.toolbox.feature.academy.ui.assets

import com.jetbrains.toolbox.feature.academy.ui.assets.vector.learn
import com.jetbrains.toolbox.feature.academy.ui.assets.vector.rocket
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

class AcademyImageProvider: ImageProvider {
    /**
     * Rooted at "images/", so a name such as "filter.svg" is looked up inside that folder.
     */
    private val reader: ResourceReader = jvmResourceReader("images/")
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        if (!key.isQualifiedBy(AcademyImageKeys::class)) return null
        // A key owned by AcademyImageKeys but with a short name not listed below reaches error and
        // throws IllegalStateException instead of returning null.
        return when(key.shortName()) {
            "filter" -> reader.resourceImage("filter.svg", false)
            "academy" -> reader.resourceImage("academy.svg", false)
            "rocket" -> rocket.sourceImage
            "learn" -> learn.sourceImage
            "illustration" -> reader.resourceImage("illustration.svg", false)
            else -> error("Unknown image key: $key")
        }
    }
}
