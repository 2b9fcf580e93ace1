/*
 * Returns animated-visibility content showing an authenticating card whose click turns the shared
 * troubleshooting flag on.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun AccountCardAuthenticatingContent(
    troubleshootingState: MutableState<Boolean>
): @Composable AnimatedVisibilityScope.() -> Unit = {
    AuthenticatingCard(
        onAuthClick = remember(troubleshootingState) {
            {
                troubleshootingState.value = true
            }
        }
    )
}
