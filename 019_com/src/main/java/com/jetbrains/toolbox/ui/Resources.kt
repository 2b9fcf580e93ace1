package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.cachingUiImage

data object Resources {
    /**
     * Built once, on first access to the object, so every appLogo() call resolves the same
     * UiImage.
     */
    private val appLogo: UiImage = jvmResourceReader().image(
        path = "toolbox.png",
    ).cachingUiImage

    @Composable
    fun appLogo(): Painter = appLogo.resolveImage().painter()
}
