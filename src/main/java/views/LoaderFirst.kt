/*
 * Shows the shared Loader with a translated message; the animation scope is accepted but not used.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import compose.components.Loader

import org.xnap.commons.i18n.I18n

/**
 * Only entry 0 is read, as the message key for i18n.tr.
 */
private val loaderFirstMessages = unpackStrings(
        "",
        21, 55, 0x39, intArrayOf(77, 44, 119, 35, 93, 100, 57)
)

@Composable
fun LoaderFirst(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope,
        i18n: I18n
) = Loader(i18n.tr(loaderFirstMessages[0]))
