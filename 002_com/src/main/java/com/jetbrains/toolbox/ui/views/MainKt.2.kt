/*
 * Builds the app's main dropdown menu from composition locals, localized labels and the
 * self-update view model's state. It assembles three groups: an account section that is left out
 * while connected to an enterprise, an update section shown only when an update is available, and
 * a fixed tail of general items. These are joined in that order and handed to Menu, whose anchor
 * also reflects the update state. Most actions launch on the IO dispatcher from a coroutine scope
 * remembered by this composition. One guard decides both the update item's click and whether the
 * update hotkey is registered.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink
import org.jetbrains.crystal.LocalApplicationWindow as localApplicationWindow

/**
 * Reading the view model's state flow here makes the whole menu recompose whenever update
 * availability or progress changes.
 */
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
  val translator = LocalI18n.current
  val checkForUpdatesMenuItemText = translator.tr("Check for updates")
  val accountManager = LocalAccountManager.current
  val jbaProvider = accountManager.jba
  val settingsMenuItemText = translator.tr("Settings")

  val navigator = LocalNavigator.current

  val applicationsRefresher = LocalApplicationsRefresher.current

  val statisticsManager = LocalStatisticsManager.current
  val uriHandler = LocalUriHandler.current

  val applicationWindow = localApplicationWindow.current
  
  val aboutMenuItemText = translator.tr("About")
  val faqMenuItemText = translator.tr("FAQ")
  val quitMenuItemText = translator.tr("Quit")
  
  val exitTrigger = LocalExitTrigger.current
  val scope = rememberCoroutineScope()
  // Because this is a delegated State, the lambdas below read the current value when they run, not
  // the value captured at composition.
  val selfUpdates by selfUpdateViewModel.state.collectAsState()
  // Shared by the update menu item and the hotkey. It starts an update only if one is available
  // and none is already running, so repeated clicks during an update do nothing.
  val handleSelfUpdateRequest = {
    if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
      selfUpdateViewModel.update()
    }
  }

  // These items end every menu variant. The delimiter sets Quit apart. Quit runs synchronously: it
  // hides the window first, then triggers exit with a reason string.
  val permanentItems = listOf(
    MenuItem(update = { scope.launch(Dispatchers.IO) { applicationsRefresher.refresh() } },
              accessibleText = checkForUpdatesMenuItemText,
              details = {
                MenuItemWithHotkey(checkForUpdatesMenuItemText, CheckForUpdates)
              }),
    MenuItem(update = {
                scope.launch(Dispatchers.IO) {
                  navigator.navigate(Screen.Settings())
                }
              },
              accessibleText = settingsMenuItemText,
              details = {
                MenuItemWithHotkey(settingsMenuItemText, NavigateToSettings)
              }),
    MenuItem(aboutMenuItemText, update = { scope.launch(Dispatchers.IO) { navigator.navigate(Screen.About) } }),
    MenuItem(update = { scope.launch(Dispatchers.IO) { uriHandler.openUri("https://help.example/toolbox-app/") } },
              accessibleText = translator.tr("FAQ: open in the browser"),
              details = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                  // The text, a quarter-unit gap and an external-link icon. The icon has no
                  // content description because the item's accessibleText already says the link
                  // opens in the browser.
                  Text(faqMenuItemText)
                  Spacer(modifier = Modifier.width(0.25.unit))
                  Icon(CrystalIcon.externalLink, contentDescription = null, modifier = Modifier.size(2.unit))
                }
              }),
    MenuDelimiter(),
    MenuItem(update = {
                applicationWindow.window?.isVisible = false
                exitTrigger.triggerExit("Quit in Main Menu clicked")
              },
              accessibleText = quitMenuItemText,
              details = {
                MenuItemWithHotkey(quitMenuItemText, QuitApp)
              })

  )

  // A null account means nobody is logged in. That picks the login item below instead of the
  // account item.
  val activeAccount = jbaProvider.activeAccount.collectAsState().value
  
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val isConnectedToEnterprise = enterpriseConfigManager.isConnected().collectAsState()
  
  // While connected to an enterprise, the whole account section disappears, including its trailing
  // delimiter.
  val jbAccountMenuItems = if (isConnectedToEnterprise.value) {
    emptyList()
  } else {
    listOf<MenuItem>(
      if (activeAccount == null) {
        // Runs on the click's thread, not in a coroutine. It logs the login action, opens the URL
        // from initiateLogin in the browser, then shows the Account tab of settings with the
        // license dialog allowed.
        MenuItem(
          update = {
            statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGIN, FusEnums.UIGenerator.MOUSE)
            uriHandler.openUri(jbaProvider.initiateLogin())
            navigator.navigate(Screen.Settings(selectedTabFormId = FormFields.Account, canShowLicenseDialog = true))
          },
          accessibleText = translator.tr("Log in to Toolbox App using your default browser"),
          details = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
              Text(translator.tr("Log in"))
              Spacer(modifier = Modifier.width(0.25.unit))
              Icon(CrystalIcon.externalLink, contentDescription = null, modifier = Modifier.size(2.unit))
            }
          }
        )
      } else {
        val name = activeAccount.fullName.ifEmpty { activeAccount.email }
        MenuItem(
          update = {
            scope.launch(Dispatchers.IO) {
                // Logs, then opens the Account settings tab without the license-dialog flag.
                statisticsManager.logger.log(
                    Fus.Counters.UI.jetBrainsAccount,
                    FusEnums.UIAction.LOGIN,
                    FusEnums.UIGenerator.MOUSE
                )
                navigator.navigate(Screen.Settings(selectedTabFormId = FormFields.Account))
            }
          },
          accessibleText = translator.tr("{{fullName}}: you are currently logged in",
                                         "fullName" to name),
          details = {
            AccountDropdownItem(activeAccount)
          }
        )
      },
      MenuDelimiter()
    )
  }
  
  // Without an available update, this section adds nothing, not even a delimiter.
  val selfUpdatesMenuItems = if (selfUpdates.updateAvailable) {
    // The visible label uses the raw version string. The accessible label passes the version
    // through accessibleVersion instead.
    val text = translator.tr("Update Toolbox App to {{version}}", "version" to selfUpdates.version)
    val textForAccessibility = translator.tr("Update Toolbox App to {{version}}",
                                             "version" to selfUpdates.version.accessibleVersion())
    // allowSelfClose is the inverse of updateRunning for this item.
    listOf<MenuItem>(
      MenuItem(
        text = text,
        allowSelfClose = !selfUpdates.updateRunning,
        accessibleText = textForAccessibility,
        update = handleSelfUpdateRequest,
        details = {
          Row(
            modifier = Modifier.testTag("updateMenuItem"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
          ) {
            // A throbber sits before the label only while the update is running. The label aligns
            // to it by baseline.
            if (selfUpdates.updateRunning) AlignableByBaseline {
              ThrobberLarge()
            }
            Spacer(modifier = Modifier.width(1.unit))
            MenuItemWithHotkey(
              translator.tr("Update Toolbox App"),
              UpdateToolbox,
              modifier = Modifier.alignByBaseline()
            )
          }
        }
      ),
      MenuDelimiter()
    )
  } else {
    emptyList()
  }
  
  // The order sets the menu layout: account first, then update, then the permanent items.
  val currentMenu = jbAccountMenuItems + selfUpdatesMenuItems + permanentItems

  // The anchor gets the same self-update state, so it recomposes along with the items.
  Menu(
    items = currentMenu,
    ripple = rememberRipple(bounded = false, radius = 1.5.unit),
    anchor = { MainMenuAnchor(selfUpdates) }
  )
  
  // The hotkey is composed only while an update can start. Once one is running or none is
  // available, the effect leaves composition and the shortcut is unregistered.
  if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
    HotkeyEffect(UpdateToolbox, handleSelfUpdateRequest)
  }
}
