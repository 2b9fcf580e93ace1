/*
 * Builds the app's main dropdown menu and the anchor button that opens it. MainMenuOld reads
 * services from composition locals and collects self-update, JetBrains account and enterprise
 * state. It joins the menu entries in a fixed order: the overridden-auth warning, the account
 * entry, the update entry, then the fixed entries. MainMenuAnchor turns the update state and the
 * warning flag into a badge and a tooltip. A restart dialog opens when a non-interactive update
 * reports blockers, and its restart button retries the update interactively.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalLifecycleTracker
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.LargeIconContainerSize as largeIconContainerSize

@Composable
fun MainMenuOld(
  selfUpdateViewModel: SelfUpdateViewModel,
  enabled: Boolean = true,
  anchor: @Composable (SelfUpdateViewState, Boolean) -> Unit = { selfUpdates, overriddenAuthNotification ->
    MainMenuAnchor(selfUpdates, overriddenAuthNotification)
  }
) {
  val jba = LocalAccountManager.current.jba
  val navigator = LocalNavigator.current
  val applicationsRefresher = LocalApplicationsRefresher.current
  val statisticsManager = LocalStatisticsManager.current
  val settingsManager = LocalSettingsManager.current
  val uriHandler = LocalUriHandler.current
  val window = localWindowDescriptor.current
  val i18n = LocalI18n.current
  val lifecycleTracker = LocalLifecycleTracker.current
  // Used by the login and account handlers to ask that the Account form field be highlighted
  // before they navigate to Settings.
  val highlightController = localHighlightController.current
  val coroutineScope = rememberCoroutineScope()

  // Every update-related branch below reads this one collected snapshot, and the menu recomposes
  // when the view model's state flow emits.
  val selfUpdates by selfUpdateViewModel.state.collectAsState()
  var showRestartDialog by remember { mutableStateOf(false) }
  // Remembered per view model, so the menu item and the hotkey effect share one lambda. A
  // HasBlockers result shows the restart dialog, and any other result hides it.
  val doUpdate = remember(selfUpdateViewModel) {
    { 
      val result = selfUpdateViewModel.update(interactive = false)
      showRestartDialog = result == SelfUpdateViewModel.UpdateResult.HasBlockers
    }
  }

  // A null account means no one is logged in. That chooses between the "Log in" entry and the
  // account entry below.
  val activeAccount = jba.activeAccount.collectAsState().value

  val isEnterprise by LocalEnterpriseConfigManager.current.isConnected.collectAsState()

  // When an enterprise connection is active, the account group is empty. That includes its
  // separator, so no stray delimiter is left.
  val jbAccountMenuItems = if (isEnterprise) listOf()
  else {
    val activeAccountValue = activeAccount
    val accountMenuItem =
      if (activeAccountValue == null) {
        // Logs the login click, opens the URI returned by jba.initiateLogin() in the browser,
        // requests the Account highlight, then navigates to Settings with the third argument set
        // to true, in that order.
        val onLogin =
          remember(statisticsManager, uriHandler, jba, highlightController, navigator) {
            {
              statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE,
              )
              uriHandler.openUri(jba.initiateLogin())
              highlightController.request(FormFields.Account)
              navigator.navigate(Screen.Settings(null, null, true))
            }
          }
        MenuItem(
          accessibleName = i18n.tr("Log in to Toolbox App using your default browser"),
          onClick = onLogin
        ) {
          Row {
            Text(i18n.tr("Log in"))
            Spacer(Modifier.width(0.25.unit))
            Icon(GenericImageKeys.externalLink, modifier = Modifier.size(2.unit))
          }
        }
      } else {
        val onSettings =
          remember(settingsManager, navigator, statisticsManager, highlightController) {
            {
              // The settings value is cast to SelfSettings, which throws if it holds another type.
              // With the internal license-UI flag set, the handler only navigates to the
              // "jba-screen" screen and skips logging and highlighting.
              if ((settingsManager.settings.value as SelfSettings).internal.enableLicenseUI) {
                navigator.navigate(Screen.RhizomeBacked("jba-screen"))
              } else {
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                  action = FusEnums.UIAction.OPEN
                  generator = FusEnums.UIGenerator.MOUSE
                }
                highlightController.request(FormFields.Account)
                navigator.navigate(Screen.Settings())
              }
            }
          }
        // The accessible name uses the full name and falls back to the email when the name is
        // empty, the same rule AccountDropdownItem uses for display.
        MenuItem(
          accessibleName =
            i18n.tr(
              "{{fullName}}: you are currently logged in",
              "fullName" to activeAccountValue.fullName.ifEmpty { activeAccountValue.email },
            ),
          onClick = onSettings,
        ) {
          AccountDropdownItem(activeAccountValue)
        }
      }
    listOf(accountMenuItem, MenuSeparator())
  }

  // The update group exists only while an update is available. Tooltip and accessible text both
  // say Install once downloaded and Download otherwise, and the accessible text passes the version
  // through accessibleVersion().
  val selfUpgradeMenuItems =
    if (selfUpdates.updateAvailable) {
      val tooltipText =
        if (selfUpdates.updateDownloaded) {
          i18n.tr("Install version {{version}}", "version" to selfUpdates.version)
        } else {
          i18n.tr("Download version {{version}}", "version" to selfUpdates.version)
        }
      val accessibleText =
        if (selfUpdates.updateDownloaded) {
          i18n.tr(
            "Install version {{version}}",
            "version" to selfUpdates.version.accessibleVersion(),
          )
        } else {
          i18n.tr(
            "Download version {{version}}",
            "version" to selfUpdates.version.accessibleVersion(),
          )
        }
      // A downloaded update takes precedence over a running one. A running download with a
      // progress flow shows a percentage: for example, 0.427f becomes 42.7 and toInt() truncates
      // it to 42, giving "42%". A null progress value counts as 0.
      val updateMenuItemText =
        if (selfUpdates.updateDownloaded) {
          i18n.tr("Restart to complete update")
        } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
          val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
          val progressInPercents = (progress * 100).toInt()

          i18n.tr(
            "Downloading update… ({{progressInPercents}}%)",
            "progressInPercents" to "$progressInPercents",
          )
        } else if (selfUpdates.updateRunning) {
          i18n.tr("Updating…")
        } else {
          i18n.tr("Download an update")
        }
      // Disabled while an update runs, so a click cannot start a second update on top of the
      // current one.
      listOf(
        MenuItem(
          enabled = !selfUpdates.updateRunning,
          tooltip = tooltipText,
          accessibleName = accessibleText,
          onClick = doUpdate,
        ) {
          Row(Modifier.testTag("updateMenuItem")) {
            alignedByBaseline { selfUpdateMenuItemText(selfUpdates) }
            Spacer(Modifier.width(1.unit))
            // While running, the label is plain text without a hotkey hint. This matches the
            // HotkeyEffect below, which is registered only when no update is running.
            if (selfUpdates.updateRunning) {
              Text(
                updateMenuItemText,
                modifier = Modifier.alignByBaseline(),
              )
            } else {
              MenuItemWithHotkey(
                updateMenuItemText,
                UpdateToolbox,
                modifier = Modifier.alignByBaseline(),
              )
            }
          }
        },
        MenuSeparator(),
      )
    } else listOf()

  // The same local as the JetBrains account manager above, read again here for its enterprise
  // account manager.
  val accountManager = LocalAccountManager.current
  val enterpriseAccountManager = accountManager.enterprise
  val enterpriseAccounts by enterpriseAccountManager.activeAccount.collectAsState()
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val overriddenAuthConfig by enterpriseConfigManager.config.collectAsState()
  // True only when an enterprise account exists and is not expired. A null account and an expired
  // account both give false.
  val hasAccountThatIsNotExpired = enterpriseAccounts?.expired == false
  // warn when overridden auth is configured but no valid enterprise account is active
  val showExpiredOverriddenAuthTokenMessage =
    !hasAccountThatIsNotExpired && isOverriddenAuth(overriddenAuthConfig)

  // A disabled, non-clickable entry with no accessible name that only shows the warning text,
  // followed by its own separator.
  val expiredOverriddenAuthTokenMessage =
    if (showExpiredOverriddenAuthTokenMessage) {
      listOf(
        MenuItem(
          disabled = true,
          accessibleName = null,
          testTag = "mainMenuOverriddenAuthNotification",
        ) {
          HorizontalZebra(1.unit) {
            expiredOverriddenAuthTokenText(i18n)
          }
        },
        MenuSeparator(),
      )
    } else {
      listOf()
    }

  // The order of this concatenation is the on-screen menu order. Each optional group carries its
  // own trailing separator, so an empty group adds nothing.
  val items =
      expiredOverriddenAuthTokenMessage +
          jbAccountMenuItems +
          selfUpgradeMenuItems +
          listOf(
        MenuItem(
          accessibleName = i18n.tr("Check for updates"),
          onClick =
            remember(coroutineScope, applicationsRefresher) {
              {
                // The refresh runs in the composition's coroutine scope, so it is cancelled if
                // this menu leaves composition before the refresh finishes.
                coroutineScope.launch { menuItemsCheckForUpdates(applicationsRefresher) }
              }
              },
        ) {
          MenuItemWithHotkey(i18n.tr("Check for updates"), CheckForUpdates)
        },
        MenuItem(
          accessibleName = i18n.tr("Settings"),
          onClick =
            remember(statisticsManager, navigator) {
              {
                // Settings and About are logged under the same selfSettings counter with the same
                // action and generator. Only the target tab differs.
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                  action = FusEnums.UIAction.OPEN
                  generator = FusEnums.UIGenerator.MOUSE
                }
                navigator.navigate(Screen.Settings())
              }
              },
        ) {
          MenuItemWithHotkey(i18n.tr("Settings"), NavigateToSettings)
        },
        MenuItem(
          i18n.tr("About"),
          onClick =
            remember(statisticsManager, navigator) {
              {
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                  action = FusEnums.UIAction.OPEN
                  generator = FusEnums.UIGenerator.MOUSE
                }
                // Opens Settings directly on the About tab.
                navigator.navigate(Screen.Settings(SettingsTabs.About))
              }
              },
        ),
        MenuItem(
          accessibleName = i18n.tr("FAQ: open in the browser"),
          onClick =
          remember(statisticsManager, uriHandler) {
            {
              // The website counter records the toolbox tool and a "documentation" link type
              // before the browser opens.
              statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                action = FusEnums.UIAction.OPEN
                generator = FusEnums.UIGenerator.MOUSE
                tool = WellKnownApplications.toolbox
                linkType = "documentation"
              }

              uriHandler.openUri("https://faq.example/app-faq")
              }
            },
          ) {
          Row {
            Text(i18n.tr("FAQ"))
            Spacer(Modifier.width(0.25.unit))
            Icon(GenericImageKeys.externalLink, modifier = Modifier.size(2.unit))
          }
        },
        MenuSeparator(),
        MenuItem(
          accessibleName = i18n.tr("Quit"),
          onClick =
        remember(window, lifecycleTracker) {
          { 
            // hide window immediately, then request the exit
            window.visible = false
            // The string passed here is the reason recorded with the exit request.
            lifecycleTracker.uiExitRequest("Quit in Main Menu clicked")
          }
            },
        ) {
          MenuItemWithHotkey(i18n.tr("Quit"), QuitApp)
        },
      )

  // The anchor gets the current update state and whether the overridden-auth warning is shown. By
  // default that is MainMenuAnchor, which derives its badge from those two values.
  Menu(
    items,
    modifier = Modifier.testTag("mainMenuButton"),
    enabled = enabled,
  ) {
    anchor(selfUpdates, showExpiredOverriddenAuthTokenMessage)
  }

  // Clearing the flag before the interactive update means a restart click closes the dialog. The
  // result of that second update call is not examined, so this path never reopens the dialog.
  // Cancel only clears the flag.
  if (showRestartDialog) {
    RestartToUpdateDialog(
      activeConnectionsCount = selfUpdates.activeConnectionsCount,
      nonIdleToolsCount = selfUpdates.nonIdleToolsCount,
      onRestart =
        remember(selfUpdateViewModel) {
          {
            showRestartDialog = false
            selfUpdateViewModel.update(interactive = true)
          }
        },
      onCancel = remember { { showRestartDialog = false } },
    )
  }

  // The update hotkey is registered under the same condition in which the menu entry is enabled,
  // so the hotkey and the click call the same doUpdate.
  if (selfUpdates.updateAvailable && !selfUpdates.updateRunning) {
    HotkeyEffect(UpdateToolbox, onExecute = doUpdate)
  }
}

/**
 * The settings-gear icon is the default content of the anchor.
 */
@Composable private fun MainMenuAnchorIcon() = Icon(GenericImageKeys.settings)

@Composable
fun MainMenuAnchor(
  selfUpdates: SelfUpdateViewState,
  overriddenAuthNotification: Boolean,
  icon: @Composable () -> Unit = { MainMenuAnchorIcon() },
) {
  val i18n = LocalI18n.current
  // Precedence is warning, then progress, then notification. For example, an overridden-auth
  // warning during a running update still shows Badge.Warning.
  val badge =
    when {
      overriddenAuthNotification -> Badge.Warning
      selfUpdates.updateRunning -> Badge.Progress
      selfUpdates.updateAvailable -> Badge.Notification
      else -> Badge.None
    }
  // The progress badge has its own size, warning and notification share the default size, and no
  // badge gets zero size.
  val size =
    when (badge) {
      Badge.Progress -> progressBadgeSize
      Badge.Notification,
      Badge.Warning -> DefaultBadgeSize
      Badge.None -> 0.unit
    }
  // The tooltip order differs from the badge order: a downloaded update comes first, and the
  // warning flag is not considered. A running update without a progress flow reads "Downloading
  // update…" here but "Updating…" in the menu entry.
  TooltipArea(
    tooltip =
      if (selfUpdates.updateDownloaded) {
        i18n.tr("Menu. Update downloaded.")
      } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
        val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
        // The same truncating percentage as the menu entry: for example, 0.999f becomes 99, not
        // 100.
        val progressInPercents = (progress * 100).toInt()
        i18n.tr(
          "Downloading update… ({{progressInPercents}}%)",
          "progressInPercents" to "$progressInPercents",
        )
      } else if (selfUpdates.updateRunning) {
        i18n.tr("Downloading update…")
      } else if (selfUpdates.updateAvailable) {
        i18n.tr("Menu. Update is available.")
      } else {
        i18n.tr("Menu")
      },
  ) {
    // The icon is centered in a fixed large-icon container, and the badge is shifted to that
    // icon's top-end corner.
    Box(Modifier.size(largeIconContainerSize), contentAlignment = Alignment.Center) {
      WithBadge(
        badge,
        modifier = Modifier.testTag("updateBadge"),
        size = size,
        shift = BadgeAlignment.TopEnd,
      ) {
        icon()
      }
    }
  }
}

/**
 * Lays the avatar beside two rows, each half the avatar's height. With 4 units, each row is 2
 * units, so name and email together match the avatar's height. The email is bottom-aligned in its
 * row, and both lines are cut to one line with an ellipsis.
 */
@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
  // Falls back to the email when the full name is empty. The avatar receives this same name
  // together with the email.
  val displayName = account.fullName.ifEmpty { account.email }
  val avatarSize = 4.unit
  Row {
    Avatar(displayName, email = account.email, size = avatarSize)
    Spacer(Modifier.width(1.5.unit))
    Column {
      Row(Modifier.height(avatarSize / 2)) {
        Text(displayName, overflow = TextOverflow.Ellipsis, maxLines = 1)
      }
      Row(Modifier.height(avatarSize / 2), verticalAlignment = Alignment.Bottom) {
        SecondaryText(
          account.email,
          style = MaterialTheme.typography.body3,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
      }
    }
  }
}
