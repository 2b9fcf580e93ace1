/*
 * Resolves keys from the JetBrainsImageKeys set. Keys from other sets get null. Known short names
 * load SVGs through a reader with the "images/jb/" prefix or come from two vector assets. An
 * unknown short name on a qualified key throws.
 */
package com.jetbrains.toolbox.platform.images.assets

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.images.assets.vector.aiAssistant
import com.jetbrains.toolbox.platform.images.assets.vector.cwm
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

class JetBrainsImageProvider : ImageProvider {

    /**
     * Reader with the "images/jb/" prefix. File names such as "air.svg" and "teamcity.svg" below
     * are given relative to it.
     */
    private val reader = this.jvmResourceReader("images/jb/")

    /**
     * None of the branches reads isDark, so the result for a key is the same in both themes.
     */
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        if (!key.isQualifiedBy(JetBrainsImageKeys::class)) return null
        // This differs from GenericImageProvider, where an unknown name returns null. Here, a
        // qualified key whose short name is not listed reaches error() and throws
        // IllegalStateException, with the key in the message.
        return when (key.shortName()) {
            // begin keyset
            "air" -> resourceImage(reader, "air.svg", false)
            "jetbrains" -> resourceImage(reader, "jetbrains.svg", false)
            "teamcity" -> resourceImage(reader, "teamcity.svg")
            "toolbox" -> resourceImage(reader, "toolbox.svg", false)
            "ai-assistant" -> aiAssistant.sourceImage
            "cwm" -> cwm.sourceImage
            // end keyset
            else -> error("Unknown image key: $key")
        }
    }
}
