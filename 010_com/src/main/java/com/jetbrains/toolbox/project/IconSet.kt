/*
 * Pairs optional light and dark images for serialization.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable

@Serializable
data class IconSet(val light: ImageData?, val dark: ImageData?) {
    /**
     * Prefers the requested theme's image, falling back to the other; null only when both are
     * missing.
     */
    fun getDefault(isDark: Boolean): ImageData? = if (isDark) dark ?: light else light ?: dark

    companion object {
        val EMPTY = IconSet(null, null)
    }
}
