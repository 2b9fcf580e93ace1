/*
 * Composables for the settings and account entries of the sidebar. SettingsSidebarItem wraps its
 * content in MainMenu and makes tooltips inside the menu follow the cursor. AccountSidebarItem
 * reads the active account and the self-update state. It then hands both to
 * AccountAnchorContentFactory, which chooses one content composable by the account's type. Every
 * account content composable gets the update state and the text-overflow callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.components.layout.views.MainMenu
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * Used wherever no provider is present, so readers always get a spec built from
 * SidebarMode.default.
 */
val LocalSidebarModeSpec = compositionLocalOf<SidebarModeSpec> { SidebarModeSpec(SidebarMode.default) }

@Composable
internal fun SettingsSidebarItem(selfUpdateViewModel: SelfUpdateViewModel) {
    val sidebarModeSpec = LocalSidebarModeSpec.current
    // The same remembered state goes to MainMenu and to the content, so both see one open or
    // closed flag, which starts closed and survives recomposition.
    val expanded = remember { mutableStateOf(false) }

    MainMenu(
        selfUpdateViewModel = selfUpdateViewModel,
        expandedState = expanded
    ) { menuMetadata: MainMenuMetadata ->
        // Tooltips of the menu follow the cursor, shifted slightly upwards
        val newPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(0.unit, (-4).unit)
        )
        // Only the placement is replaced; every other tooltip style field is copied from the
        // current style and applies just inside this block.
        CompositionLocalProvider(
            LocalTooltipStyle provides LocalTooltipStyle.current.copy(
                placement = newPlacement
            )
        ) {
            SettingsSidebarItemContent(sidebarModeSpec, menuMetadata, expanded, selfUpdateViewModel)
        }
    }
}

@Composable
internal fun AccountSidebarItem(
    selfUpdateViewModel: SelfUpdateViewModel,
    onOverflow: (Boolean) -> Unit
) {
    val accountManager = LocalAccountManager.current
    val activeAccount = accountManager.getActiveAccount()
    // collectAsState recomposes this item each time the view model's state emits, so the update
    // indicator stays current.
    val appUpdates by selfUpdateViewModel.state.collectAsState()
    AccountAnchorContentFactory(activeAccount, appUpdates, onOverflow)
}

@Composable
@VisibleForTesting
fun AccountAnchorContentFactory(
    account: Account,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit
) {
    // Branches are tested from top to bottom and the first type that matches wins.
    when (account) {
        is Account.ExpiredEnterprise -> {
            ExpiredEnterpriseAccountAnchorContent(
                account,
                appUpdates,
                onTextOverflow
            )
        }

        is Account.Enterprise -> {
            EnterpriseAccountAnchorContent(
                account,
                appUpdates,
                onTextOverflow
            )
        }

        is Account.EnterpriseAuthenticating -> {
            AuthenticatingEnterpriseAccountAnchorContent(
                account,
                appUpdates,
                onTextOverflow
            )
        }

        is Account.JetBrains -> {
            AuthenticatedAccountAnchorContent(
                account = account,
                appUpdates = appUpdates,
                onTextOverflow = onTextOverflow
            )
        }

        is Account.JetBrainsAuthenticating -> {
            // Authenticating and anonymous JetBrains accounts share one content composable; the
            // flag is true only while authentication is in progress, and false for the anonymous
            // branch below.
            AnonymousAccountAnchorContent(true, appUpdates, onTextOverflow)
        }

        is Account.JetBrainsAnonymous -> {
            AnonymousAccountAnchorContent(false, appUpdates, onTextOverflow)
        }
    }
}
