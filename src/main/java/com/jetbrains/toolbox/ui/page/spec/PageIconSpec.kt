/*
 * Models a page icon as one of three variants: a logo image, a tinted themed icon, or arbitrary
 * composable content.
 */
package com.jetbrains.toolbox.ui.page.spec

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.page.models.PageIconSize

import org.jetbrains.crystal.ThemeColor

sealed interface PageIconSpec {
    data class Logo(
        val image: UiImage,
        val size: PageIconSize = PageIconSize.Logo48
    ) : PageIconSpec

    /**
     * Unlike Logo, which defaults to Logo48, this variant takes no defaults, so the size and tint
     * must always be given.
     */
    data class Icon(val image: UiImage, val size: PageIconSize, val tint: ThemeColor) :
        PageIconSpec

    data class Custom(val content: @Composable () -> Unit) : PageIconSpec
}
