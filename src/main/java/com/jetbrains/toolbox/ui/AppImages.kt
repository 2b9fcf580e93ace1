/*
 * Loads the app's bundled logo images through one resource reader when the object is first used,
 * exposing them as UI images or as a raw image.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.cachingUiImage

/**
 * Reference for images that are part of the app.
 */
object AppImages {

    /**
     * The reader is created from this object and shared by every image below.
     */
    private val reader = this.jvmResourceReader()

    val appLogo: UiImage =
        reader.image("toolbox.svg").cachingUiImage

    val appLogoText: UiImage =
        reader.image("app-logo/text.svg").cachingUiImage

    val appLogoIcon: UiImage =
        reader.image("app-logo/icon.svg").cachingUiImage

    /**
     * Unlike the logos above, this one is exposed as a plain Image without the caching UI wrapper.
     */
    val spaceLogo: Image = reader.image("space.svg").image
}
