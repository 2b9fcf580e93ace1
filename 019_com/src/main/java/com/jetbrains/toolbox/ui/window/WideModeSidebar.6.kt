/*
 * Builds the sidebar's main-menu anchor for an enterprise account in two variants: one for a
 * signed-in account and one while authentication is in progress. Each variant gives
 * AnchorContentLayout an icon slot and a text slot. The icon wraps the company logo in
 * MainMenuAnchor with self-update metadata; the variants differ only in isAuthenticating. Each
 * variant reports text overflow to the caller through onTextOverflow.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

/**
 * The authenticating variant reads this for its text colour; without a provider above it, the
 * colour is Color.Unspecified.
 */
val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> =
    compositionLocalOf { Color.Unspecified }

@Composable
private fun EnterpriseAccountAnchorContent(account: Account.Enterprise, appUpdates: SelfUpdateViewState, onTextOverflow: (hasOverflow: Boolean) -> Unit) {
    // enterpriseAccountNameText writes this flag, because the state object itself is passed to it.
    val nameHasOverflow = remember { mutableStateOf(false) }
    val companyHasOverflow = remember { mutableStateOf(false) }

    // Destructuring goes by position, so it depends on the component order of Account.Enterprise;
    // the second component is ignored.
    val (name, _, companyName, companyLogoUrl) = account
    // derivedStateOf is a state holder that recalculates from other states, so readers change only
    // when the combined result flips. For example, with the name already overflowing, a company
    // overflow leaves it true.
    val anyOverflow = remember { derivedStateOf { nameHasOverflow.value || companyHasOverflow.value } }
    // Report to the caller whenever the name or the company text overflows
    LaunchedEffect(anyOverflow.value) {
        // The effect also runs on first composition, so the caller first receives false, then one
        // call per change of the combined flag.
        onTextOverflow(anyOverflow.value)
    }

    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR"),
        icon = { size ->
            val appUpdatesState = MainMenuMetadata(appUpdates, isPreview = false, isAuthenticating = false)

            MainMenuAnchor(appUpdatesState, Modifier.size(size)) {
                enterpriseAccountAnchorLogo(
                    logoUrl = companyLogoUrl,
                    size = size,
                    companyName = companyName,
                    name = name
                )
            }
        },
        text = {
            withCompanyName(
                companyName,
                textModifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_DESCRIPTION_TEXT"),
                onOverflow = { hasOverflow -> companyHasOverflow.value = hasOverflow }
            ) {
                enterpriseAccountNameText(name, nameHasOverflow)
            }
        }
    )
}

@Composable
private fun AuthenticatingEnterpriseAccountAnchorContent(
    account: Account.EnterpriseAuthenticating,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (hasOverflow: Boolean) -> Unit
) {
    // Positional destructuring takes the first two components of Account.EnterpriseAuthenticating.
    val (companyName, companyLogoUrl) = account

    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR"),
        icon = { size ->
            val appUpdatesState = MainMenuMetadata(appUpdates, isPreview = false, isAuthenticating = true)

            MainMenuAnchor(appUpdatesState, Modifier.size(size)) {
                // The authenticating text tracks a single overflow, so it passes onTextOverflow
                // straight through instead of combining flags.
                authenticatingEnterpriseAccountLogo(companyLogoUrl, size, companyName)
            }
        },
        text = {
            TextWithOverflow(
                companyName,
                modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR_TEXT"),
                textColor = LocalSidebarItemTextColor.current,
                onTextOverflow = onTextOverflow
            )
        }
    )
}
