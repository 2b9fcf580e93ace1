/*
 * Renders one installed tool as a grid card. It reads the tool's entity, its pending update,
 * launch request, configuration, notices, restart state and user settings, then derives a status
 * badge and a status label from them. Everything goes to GridToolCard, with InstalledToolActions
 * filling the action area. Database edits (requesting a launch, deleting a restart request) run
 * through ChangeScope lambdas wrapped by changeDatabase. The navigation lambdas open either the
 * installed-tool metadata screen or the What's New screen.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.canRequestLaunch
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.layout.Badge

/**
 * onUpdate and onContinueUpdate are not called here; they are passed unchanged to
 * InstalledToolActions.
 */
@Composable
private fun InstalledToolCard(
  entity: InstalledToolEntity,
  modifier: Modifier,
  onUpdate: () -> Unit,
  onContinueUpdate: () -> Unit,
  licenseUIEnabled: Boolean
) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val currentWindowId = LocalWindowId.current.name

  val settingsManager = LocalSettingsManager.current
  // Collecting the settings flow as state makes the card recompose when the build-number or
  // pending-delay settings change.
  val settings = settingsManager.settings.collectAsState().value
  val showInstalledBuild = settings.advanced.showInstalledBuild
  // Passed to InstalledToolActions as pendingStatusDelay.
  val pendingDelay = settings.internal.toolPendingStatusDelay

  val name = entity.toolInfo.name
  val toolUpdate = entity.toolInfo.toolUpdate()
  // This is null when the tool has no update, and that also forces whatsNewArgs to null further
  // down.
  val updateInfo = toolUpdate?.updateInfo

  val launchRequest = entity.toolInfo.toolLaunchRequest()
  val configuration = ToolConfigurationEntity.findByInstalledTool(entity)
  val unSortedNotices = ToolNoticeEntity.findAllByToolInfo(entity.toolInfo)
  // Highest level first, then by source and by localized message.
  val notices = unSortedNotices.sortedWith(compareByDescending<ToolNoticeEntity> { it.level.ordinal }
    .thenBy { it.source }
    .thenBy { it.message.localize(i18n) })
  val blockReason = entity.toolInfo.launchBlockReason()
  val isLaunchBlocked = blockReason != null
  // All three conditions must hold. For example, a launchable tool with a non-null block reason
  // gets false here, so the card gets no click handler and its long-click text shows the block
  // reason.
  val canRequestLaunch = entity.isLaunchable && blockReason == null && entity.toolInfo.canRequestLaunch()
  val restartInfo: PendingToolRestartEntity? = PendingToolRestartEntity.findByInstalledTool(entity)
  val restartRequest = ToolRestartRequestEntity.findByInstalledTool(entity)
  val status = launchRequest?.status
  // When no launch request exists, the configuration decides the badge. A tool being configured
  // shows Progress, and any other tool shows None.
  val newStatus = when (status) {
    ToolLaunchRequestEntity.Status.StillOpening -> Badge.Active
    ToolLaunchRequestEntity.Status.NotResponding,
    ToolLaunchRequestEntity.Status.FailedToOpen -> Badge.Error
    ToolLaunchRequestEntity.Status.Opening -> Badge.Progress
    null -> {
      if (configuration?.isBeingConfigured == true) Badge.Progress
      else Badge.None
    }
  }

  // This mirrors the badge mapping case for case, so a status added to one when block needs a
  // matching case in the other. With no launch request and no configuration in progress, the label
  // is null.
  val statusString = when (status) {
    ToolLaunchRequestEntity.Status.StillOpening -> i18n.tr("Running")
    ToolLaunchRequestEntity.Status.NotResponding -> i18n.tr("Not responding")
    ToolLaunchRequestEntity.Status.FailedToOpen -> i18n.tr("Failed to open")
    ToolLaunchRequestEntity.Status.Opening -> i18n.tr("Opening\u2026")
    null -> {
      if (configuration?.isBeingConfigured == true) i18n.tr("Configuring\u2026")
      else null
    }
  }
  // The lambda is keyed on entity, so it is rebuilt only for a different tool. The changeDatabase
  // wrapper turns it into a plain callable, which launchTool invokes without a receiver.
  val requestToolLaunch = remember<ChangeScope.() -> Unit>(entity) {
    {
      entity.requestLaunch()
    }
  }.changeDatabase()

  // The launch request is written first, then the launch counter and the window-opened statistic
  // are recorded on the same click.
  val launchTool = remember(statisticsManager, currentWindowId, requestToolLaunch) {
    {
      requestToolLaunch()
      statisticsManager.incrementToolLaunches()
      statisticsManager.windowOpened(currentWindowId)
    }
  }

  // Keyed on restartRequest as well as entity, so the deletion targets the restart request read in
  // the current composition.
  val requestInstalledToolRestart = remember<ChangeScope.() -> Unit>(restartRequest, entity) {
    {
      entity.updateVisibility { delete(restartRequest) }
    }
  }.changeDatabase()

  // These screen arguments are shared by the long-click action and onShowMetadata, so both open
  // the same metadata page.
  val infoPageArgs = Screen.InstalledToolMeta.create(
    installToolArgs = null,
    remoteToolInfoEntity = null,
    toolInstallationId = entity.toolInfo.toolInstallationId,
    productPlatform = entity.toolInfo.toolId,
    toolInfoBuildNumber = entity.toolInfo.buildNumber,
    toolDisplayName = name,
    version = entity.toolInfo.version
  )

  // The result is non-null only when both updateInfo and toolUpdate.whatsNew exist. Version and
  // build come from updateInfo, while tool name and chain id come from whatsNew.
  val whatsNewArgs = updateInfo?.let {
    toolUpdate?.whatsNew?.let { whatsNew ->
      val remoteToolEntity = RemoteToolInfoEntity.findByInstalledTool(entity)
      Screen.WhatsNewInInstalledTool.create(
        toolName = whatsNew.toolName,
        version = updateInfo.versionName,
        build = updateInfo.buildNumber,
        chainToolInfoId = whatsNew.toolInstallationId,
        hideNewToolInfoId = true,
        providerId = remoteToolEntity?.providerId,
        environmentId = remoteToolEntity?.environmentId
      )
    }
  }

  // The card is disabled whenever a block reason exists. The long-click text prefers the block
  // reason, falls back to "Open {{name}}" when launching is allowed, and is otherwise null.
  GridToolCard(
    modifier = modifier,
    name = name,
    toolIcon = entity.toolInfo.icon as Image,
    statusBadgeState = newStatus,
    enabled = !isLaunchBlocked,
    description = entity.toolInfo.vendor?.let {
      // With a vendor the text reads as name, version and vendor. Without one, the elvis falls
      // back to name and version only.
      i18n.tr("{{name}} {{version}} by {{vendor}}",
        "name" to name,
        "version" to entity.toolInfo.version.accessibleVersion(),
        "vendor" to it
      )
    } ?: i18n.tr("{{name}} {{version}}",
      "name" to name,
      "version" to entity.toolInfo.version.accessibleVersion()
    ),
    status = statusString,
    longClickDescription = blockReason ?: (if (canRequestLaunch) trl("Open {{name}}", "name" to name) else null),
    onClick = if (canRequestLaunch) launchTool else null,
    longClickActionTitle = trl("Show details"),
    onLongClick = remember(navigator, infoPageArgs) {
      { navigator.navigate(infoPageArgs) }
    },
    onLongClickDescription = {
      ScaledText(
        modifier = Modifier.testTag(toolsPageLongDescription),
        text = entity.toolDescription.localize(i18n)
      )
    },
    actionList = {
      InstalledToolActions(
        showInstalledToolBuildNumber = showInstalledBuild,
        entity = entity,
        launchRequest = launchRequest,
        pendingStatusDelay = pendingDelay,
        showWhatsNewToolLabel = whatsNewArgs != null,
        pendingToolRestartEntity = restartInfo,
        toolRestartRequestEntity = restartRequest,
        requestInstalledToolRestart = requestInstalledToolRestart,
        i18n = i18n,
        onContinueUpdate = onContinueUpdate,
        configuration = configuration,
        toolUpdate = toolUpdate,
        toolNoticeEntity = notices,
        toolLaunchBlockReason = blockReason,
        onShowMetadata = remember(navigator, infoPageArgs) {
          {
            // This uses the same infoPageArgs as the card's long-click handler.
            navigator.navigate(
              screenArgs = infoPageArgs
            )
          }
        },
        onShowWhatsNew = remember(navigator, whatsNewArgs) {
          {
            // requireNotNull throws if whatsNewArgs is null. InstalledToolActions receives
            // showWhatsNewToolLabel as whatsNewArgs != null.
            navigator.navigate(requireNotNull(whatsNewArgs))
          }
        },
        updateInfo = updateInfo,
        onUpdate = onUpdate
      )
    }
  )
}
