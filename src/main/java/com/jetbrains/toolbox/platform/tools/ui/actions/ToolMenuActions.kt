/*
 * Builds the entries of a popup menu for one installed tool; every public method returns an Action
 * from buildAction that reads the selected tool through ToolDataKeys.installedTool. All entries
 * except settings recompute visibility, label and enabled state inside a dynamic block from the
 * tool's current state. On click, most entries first record a usage counter through logMenuItem,
 * then start the real work in a coroutine so the callback returns at once. That work is either a
 * method on the tool or a request entity written inside a change transaction.
 */
package com.jetbrains.toolbox.platform.tools.ui.actions

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.isIdle
import com.jetbrains.toolbox.platform.tools.entities.mutating.skippedToolUpdate
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolDowngrade
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolSetupWizardRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager

import fleet.kernel.change

import kotlinx.coroutines.launch

class ToolMenuActions(
  private val mainWindowManager: MainWindowManager,
  private val statisticsManager: StatisticsManager
) {

  /**
   * Sends one installed-tools popup counter event with the chosen item; the generator is always
   * MOUSE, whatever input actually triggered the entry.
   */
  private fun logMenuItem(item: UISelectedItem) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
      action = UIAction.ACTION
      generator = UIGenerator.MOUSE
      selectedItem = item
    }
  }

  /**
   * This entry has no dynamic block, so it is never hidden, renamed or disabled, and it logs no
   * counter before opening settings.
   */
  fun settings(): Action = buildAction(
    ToolActionIds.settings,
    trl("Settings")
  ) {
    val tool = required(ToolDataKeys.installedTool)
    callback {
      coroutineScope.launch {
        openSettings(mainWindowManager, coroutineScope, tool)
      }
    }
  }

  fun downloadLocally(): Action = buildAction(
    ToolActionIds.downloadLocally,
    trl("Download locally")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      // Shown only when the tool's local counterpart is missing; the click records a download
      // request entity instead of downloading directly.
      hidden = !tool.localCounterpartMissing
      callback {
        logMenuItem(UISelectedItem.DOWNLOAD_LOCAL)
        coroutineScope.launch {
          change {
            ToolDownloadLocalRequestEntity.request(tool.toolInfo)
          }
        }
      }
    }
  }

  fun showLogs(): Action = buildAction(
    ToolActionIds.showLogs,
    trl("Show log files")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      // A matching remote tool info record marks the tool as remote, which changes only the label
      // to "Collect logs"; openLogs receives the same tool either way.
      val isRemote = RemoteToolInfoEntity.findByInstalledTool(tool) != null
      name = if (isRemote) trl("Collect logs") else trl("Show log files")
      callback {
        coroutineScope.launch {
          openLogs(tool)
        }
      }
    }
  }

  fun update(): Action = buildAction(
    ToolActionIds.update,
    trl("Update")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      val updateInfo = tool.toolInfo.toolUpdate()?.updateInfo
      // With no pending update the entry is hidden; the empty-string fallback only lets the label
      // be built while hidden.
      hidden = updateInfo == null
      name = trl("Update to {{version}}", "version" to (updateInfo?.versionName ?: ""))
      // An entry can be visible yet disabled: an update exists but canBeUpdated is false.
      enabled = tool.canBeUpdated
      callback {
        logMenuItem(UISelectedItem.UPDATE)
        coroutineScope.launch {
          tool.updateTool()
        }
      }
    }
  }

  fun skipUpdate(): Action = buildAction(
    ToolActionIds.skipUpdate,
    trl("Skip this update")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      val update = tool.toolInfo.toolUpdate()
      // Hidden while the tool is not idle or has no update, so a busy tool never offers to skip.
      hidden = !tool.toolInfo.isIdle() || update == null
      callback {
        logMenuItem(UISelectedItem.SKIP_UPDATE)
        // The update was captured when the dynamic block last ran, and the counter is logged
        // before this check, so a click with no captured update still records SKIP_UPDATE and does
        // nothing else.
        if (update == null) return@callback
        coroutineScope.launch {
          tool.skipToolUpdate(update)
        }
      }
    }
  }

  fun installSkipped(): Action = buildAction(
    ToolActionIds.installSkipped,
    trl("Install skipped version")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      val skippedUpdate = tool.toolInfo.skippedToolUpdate()
      hidden = skippedUpdate == null
      // Returning early leaves the name and callback unset when nothing was skipped; the hidden
      // flag set just above still applies.
      if (skippedUpdate == null) return@dynamic
      name = trl("Install skipped {{version}}", "version" to skippedUpdate.versionName)
      callback {
        logMenuItem(UISelectedItem.INSTALL_SKIPPED)
        coroutineScope.launch {
          tool.installSkippedTool(skippedUpdate)
        }
      }
    }
  }

  fun downgrade(): Action = buildAction(
    ToolActionIds.downgrade,
    trl("Downgrade")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      val downgrade = tool.toolInfo.toolDowngrade()
      hidden = downgrade == null
      // Same pattern as installSkipped: the label and callback exist only when a downgrade target
      // is known.
      if (downgrade == null) return@dynamic
      name = trl("Downgrade to {{version}}", "version" to downgrade.versionName)
      callback {
        logMenuItem(UISelectedItem.DOWNGRADE)
        coroutineScope.launch {
          tool.downgradeTool(downgrade)
        }
      }
    }
  }

  fun setupWizard(): Action = buildAction(
    ToolActionIds.setupWizard,
    trl("Setup wizard…")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      hidden = !tool.hasSetupWizard
      callback {
        // The item logged here is CONFIGURE_RESHARPER, and the click records a setup wizard
        // request entity for the tool.
        logMenuItem(UISelectedItem.CONFIGURE_RESHARPER)
        coroutineScope.launch {
          change {
            ToolSetupWizardRequestEntity.request(tool.toolInfo)
          }
        }
      }
    }
  }

  fun otherVersions(): Action = buildAction(
    ToolActionIds.otherVersions,
    trl("Other versions")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      // Disabled rather than hidden when no other versions are available, so the entry stays in
      // the menu.
      enabled = tool.otherVersionsAreAvailable
      callback {
        logMenuItem(UISelectedItem.OTHER_VERSIONS)
        coroutineScope.launch {
          // The remote record is looked up at click time; when none matches, provider and
          // environment ids are passed as null.
          val remoteToolInfo = RemoteToolInfoEntity.findByInstalledTool(tool)
          // The versions screen opens without requesting focus for the main window.
          mainWindowManager.showMainWindow(
            Screen.NewToolVersions.create(
              providerId = remoteToolInfo?.providerId,
              environmentId = remoteToolInfo?.environmentId,
              tool.toolInfo.toolId,
              tool.toolInfo.name
            ), requestFocus = false
          )
        }
      }
    }
  }

  fun quit(): Action = buildAction(
    ToolActionIds.quit,
    trl("Quit")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      // Visible only when the launch request status is RUNNING; a missing launch request yields
      // null, which also hides it.
      hidden = tool.toolInfo.toolLaunchRequest()?.status != ToolLaunchRequestEntity.Status.RUNNING
      callback {
        logMenuItem(UISelectedItem.SHUTDOWN)
        coroutineScope.launch {
          tool.quitTool()
        }
      }
    }
  }

  fun forceQuit(): Action = buildAction(
    ToolActionIds.forceQuit,
    trl("Force Quit")
  ) {
    val installedTool = required(ToolDataKeys.installedTool)
    dynamic {
      val tool = installedTool.value
      // Visible only for ERROR status, the mirror of quit, so at most one of Quit and Force Quit
      // shows at a time.
      hidden = tool.toolInfo.toolLaunchRequest()?.status != ToolLaunchRequestEntity.Status.ERROR
      callback {
        logMenuItem(UISelectedItem.FORCE_SHUTDOWN)
        coroutineScope.launch {
          tool.forceQuitTool()
        }
      }
    }
  }

  fun uninstall(): Action = buildAction(
    ToolActionIds.uninstall,
    trl("Uninstall…")
  ) {

    val installedTool = required(ToolDataKeys.installedTool)

    dynamic {

      val tool = installedTool.value
      // Hidden when uninstallation is not allowed, and greyed out rather than hidden while the
      // tool is busy.
      hidden = !tool.isUninstallationAllowed
      enabled = tool.toolInfo.isIdle()
      callback {
        logMenuItem(UISelectedItem.UNINSTALL)
        coroutineScope.launch {
          tool.uninstallTool()
        }
      }

    }
  }
}
