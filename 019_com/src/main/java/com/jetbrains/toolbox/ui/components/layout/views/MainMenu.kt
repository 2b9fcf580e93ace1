package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect

private val ProfileImageSize = 4.unit
private val DefaultBadgeSize = 0.75.unit
private val ProgressBadgeSize = 1.unit

@Composable
fun MainMenu(
    selfUpdateViewModel: SelfUpdateViewModel,
    enabled: Boolean = true,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchor: @Composable (MainMenuMetadata) -> Unit = { MainMenuAnchorIcon() }
) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val appUpdates by selfUpdateViewModel.state.collectAsState()
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }
    // Keyed on the view model so the menu item and the hotkey share one lambda. Any result other
    // than HasBlockers also hides the dialog.
    val handleUpdateRequest = remember(selfUpdateViewModel) {
        {
            val result = selfUpdateViewModel.update(false)
            // Blockers (open connections or busy tools) require user confirmation before restarting
            restartToUpdateDialogVisible = result == SelfUpdateViewModel.UpdateResult.HasBlockers
        }
    }
    val handleOpenUrlRequest: (String) -> Unit = remember(uriHandler) {
        { url -> uriHandler.openUrl(url) }
    }
    val handleCloseMenuRequest: () -> Unit = remember(expanded) {
        { expanded.value = false }
    }
    val activeAccount = accountManager.getActiveAccount()
    // An expired enterprise account sets the auth-notification flag passed to the anchor.
    val overriddenAuthNotification = activeAccount is Account.ExpiredEnterprise
    // Items appear in this order: account, general, then self-update.
    val menuItems =
        buildAccountMenuItems(activeAccount, handleOpenUrlRequest, handleCloseMenuRequest) +
                buildGeneralMenuItems() +
                buildSelfUpdateMenuItems(appUpdates, handleUpdateRequest)
    val browserLogin = activeAccount is Account.JetBrainsAuthenticating || activeAccount is Account.EnterpriseAuthenticating
    Menu(
        items = menuItems,
        modifier = Modifier.testTag("MAIN_MENU_BUTTON"),
        enabled = enabled,
        expanded = expanded,
        anchor = {
            anchor(
                MainMenuMetadata(
                    appUpdates,
                    overriddenAuthNotification,
                    browserLogin,
                )
            )
        }
    )
    if (restartToUpdateDialogVisible) {
        // These are read from the latest collected state on each recomposition, so the dialog
        // shows current counts while it is open.
        val activeConnectionsCount = appUpdates.activeConnectionsCount
        val nonIdleToolsCount = appUpdates.nonIdleToolsCount
        // Runs after the user confirms the restart despite blockers. It calls update with true,
        // where the menu path passes false, then hides the dialog.
        val onConnections = remember(selfUpdateViewModel) {
            { _: EventGenerator ->
                selfUpdateViewModel.update(true)

                restartToUpdateDialogVisible = false
            }
        }

        RestartToUpdateDialog(
            activeConnectionsCount,
            nonIdleToolsCount,
            onConnections,
            remember {
                { _: EventGenerator ->
                    restartToUpdateDialogVisible = false
                }
            },
        )
    }

    // The hotkey is registered only while an update is available and none is running, so pressing
    // it mid-update cannot start a second one.
    if (appUpdates.updateAvailable && !appUpdates.updateRunning) {
        HotkeyEffect(UpdateToolbox, handleUpdateRequest)
    }
}

@Composable
internal fun MainMenuAnchorIcon() {
    Icon(GenericImageKeys.settings)
}
