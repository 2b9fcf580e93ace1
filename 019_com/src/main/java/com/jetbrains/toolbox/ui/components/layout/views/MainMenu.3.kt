package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Puts a profile image beside a column of name over description. The image slot is handed
 * profileImageSize, so callers draw the image at that size instead of choosing their own.
 */
@Composable
private fun AccountLayout(
    profileImage: @Composable (Dp) -> Unit,
    profileName: @Composable () -> Unit,
    description: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    HorizontalZebra(1.5.unit, modifier) {
        Box(modifier = Modifier.padding(vertical = 0.25.unit)) {
            profileImage(profileImageSize)
        }
        VerticalZebra(0.5.unit) {
            profileName()
            description()
        }
    }
}

/**
 * Menu content for an anonymous account: the item row sits above the footer, 1.75 units apart.
 */
@Composable
internal fun JetBrainsAnonymousAccountMenuItemContent(
    account: Account.JetBrainsAnonymous,
    onOpenUrlRequest: (String) -> Unit,
    onCloseMenuRequest: () -> Unit,
) {
    // Composition locals are read once here and passed down as plain parameters to the item and
    // footer builders.
    val accountManager = LocalAccountManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val jbaProvider = accountManager.jba

    VerticalZebra(1.75.unit) {
        HorizontalZebra(1.unit) {
            // JetBrains Anonymous items on the top
            jetBrainsAnonymousMenuItems(
                statisticsManager = statisticsManager,
                onOpenUrlRequest = onOpenUrlRequest,
                jbaProvider = jbaProvider,
                onCloseMenuRequest = onCloseMenuRequest,
                i18n = i18n,
            )
        }

        // JetBrains Anonymous footer on the bottom
        WithContentColor(CrystalPalette.General.secondaryText) {
            // Content drawn here takes the secondary text colour from the enclosing
            // WithContentColor.
            jetBrainsAnonymousFooter(
                i18n = i18n,
                statisticsManager = statisticsManager,
                account = account,
                onOpenUrlRequest = onOpenUrlRequest,
                onCloseMenuRequest = onCloseMenuRequest,
            )
        }
    }
}
