/*
 * Returns composable content drawing an avatar from the name and email at the standard card icon
 * size.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Avatar
import compose.components.layout.CARD_ICON_SIZE

internal fun AccountCardAvatarContent(
    fullName: String,
    email: String
): @Composable () -> Unit = {
    Avatar(
        fullName = fullName,
        email = email,
        size = CARD_ICON_SIZE
    )
}
