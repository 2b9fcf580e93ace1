/*
 * Shows the shared Loader with a translated message; the animation scope parameter is accepted but
 * not used.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import compose.components.Loader

import org.xnap.commons.i18n.I18n

/**
 * Only entry 2 is read here, as the message key passed to i18n.tr.
 */
private val loaderSecondMessages = unpackStrings(
        "",
        20, 79, 0x72, intArrayOf(78, 58, 124, 78, 72, 120, 114)
)

@Composable
fun LoaderSecond(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope,
        i18n: I18n
) = Loader(i18n.tr(loaderSecondMessages[2]))
