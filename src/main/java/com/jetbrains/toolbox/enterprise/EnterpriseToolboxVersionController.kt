package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant
import org.tinylog.kotlin.Logger

/**
 * Holds this Toolbox to the versions the organization allows: below the minimum supported version
 * the blocking update dialog is shown; with an expiration notice for this version, the dialog that
 * can be postponed until its deadline, and the blocking one once the deadline has passed.
 */
class EnterpriseToolboxVersionController(
  toolManager: ToolManager,
  settingsManager: SettingsManager,
  private val clock: Clock,
  private val toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
) {
  fun ensureVersionCompatibility(minimumSupportedVersion: BuildNumber, ideExpiration: ToolNotification?) {
    val currentVersion = Build.buildNumber
    when {
      currentVersion < minimumSupportedVersion -> {
        Logger.warn("Toolbox $currentVersion is older than the minimum supported version $minimumSupportedVersion")
        toolboxVersionUpdateDialogPresenter.showDialog(ToolboxVersionUpdateDialog.UnsupportedVersion)
      }
      ideExpiration != null && clock.now() >= ideExpiration.deadline -> {
        Logger.warn("Toolbox $currentVersion expired at ${ideExpiration.deadline}: ${ideExpiration.description}")
        toolboxVersionUpdateDialogPresenter.showDialog(ToolboxVersionUpdateDialog.UnsupportedVersion)
      }
      ideExpiration != null -> {
        Logger.info("Toolbox $currentVersion expires at ${ideExpiration.deadline}: ${ideExpiration.description}")
        toolboxVersionUpdateDialogPresenter.showDialog(
          ToolboxVersionUpdateDialog.RestrictedVersion(ideExpiration.deadline.toDeprecatedInstant(), ideExpiration.description)
        )
      }
      else -> toolboxVersionUpdateDialogPresenter.hideDialog()
    }
  }
}
