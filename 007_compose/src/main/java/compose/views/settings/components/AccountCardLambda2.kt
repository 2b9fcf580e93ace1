/*
 * Shows AnonymousCard as the content of an animated visibility block.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedVisibilityScope.AccountCardLambda2() {
    AnonymousCard()
}
