/*
 * Renders the wide-mode sidebar's main-menu anchor in two variants, one for an anonymous user and
 * one for a signed-in JetBrains account. Both variants hand an icon slot and a text slot to
 * AnchorContentLayout. The icon slot wraps an account icon in MainMenuAnchor, with metadata built
 * from the self-update state. Sidebar mode and text color come from composition locals that fall
 * back to defaults when nothing provides them. Overflow of the text is reported to the caller
 * through onTextOverflow.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Falls back to a spec for SidebarMode.Default when no provider is present, so the animated flag
 * is still defined.
 */
private val LocalSidebarModeSpec: ProvidableCompositionLocal<SidebarModeSpec> =
    compositionLocalOf { SidebarModeSpec(SidebarMode.Default) }

/**
 * Stays Color.Unspecified unless a caller provides a color, and is passed unchanged to
 * TextWithOverflow.
 */
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> =
    compositionLocalOf { Color.Unspecified }

@Composable
private fun AnonymousAccountAnchorContent(
    browserLogin: Boolean,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit
) {
    val modeSpec = LocalSidebarModeSpec.current

    // An animated mode eases alpha changes with a tween, while any other mode snaps straight to
    // the target.
    val animationSpec = if (modeSpec.animated) {
        fastTween<Float>()
    } else {
        snap<Float>()
    }

    val translations = LocalI18n.current

    // Starts true so the badge begins fully transparent until the badge content reports that it
    // fits.
    var loginBadgeHasVisualOverflow by remember { mutableStateOf(true) }
    // The login badge stays hidden while it overflows the sidebar.
    val contentAlpha = if (loginBadgeHasVisualOverflow) 0f else LocalContentAlpha.current
    // For example, when overflow flips from true to false, alpha moves from 0 to the ambient
    // content alpha, gradually or at once depending on the spec.
    val loginBadgeAlpha by animateFloatAsState(
        targetValue = contentAlpha,
        animationSpec = animationSpec,
    )

    AnchorContentLayout(
        Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR"),
        icon = { size ->
            val anchorMetadata = MainMenuMetadata(appUpdates, false, browserLogin)

            MainMenuAnchor(
                anchorMetadata,
                modifier = Modifier.size(size)
            ) {
                anonymousAccountAnchorIcon(size)
            }
        },
        text = {
            HorizontalZebra(0.75.unit) {
                anonymousAccountBadgeContent(
                    translations,
                    onTextOverflow,
                    loginBadgeAlpha
                ) { loginBadgeHasVisualOverflow = it }
            }
        },
    )
}

@Composable
private fun AuthenticatedAccountAnchorContent(
    account: Account.JetBrains,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit
) {
    // Takes the first two components of the account as name and email, for the icon and the label.
    val (name, email) = account

    AnchorContentLayout(
        Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR"),
        icon = { size ->
            val anchorMetadata = MainMenuMetadata(appUpdates, false, false)

            MainMenuAnchor(
                anchorMetadata,
                modifier = Modifier.size(size)
            ) {
                authenticatedAccountAnchorIcon(name, email, size)
            }
        },
        text = {
            val textColor = LocalSidebarItemTextColor.current

            TextWithOverflow(
                name,
                modifier = Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR_TEXT"),
                textColor,
                onTextOverflow = onTextOverflow
            )
        },
    )
}
