/*
 * Runs test-access commands against the running application's managers and turns each into a typed
 * result. execute wraps executeCommand, which routes every command kind to one handler; any
 * throwable, including a withTimeout expiry or a failed cast of the available-tools state, becomes
 * a Failed result. Most mutating handlers start an operation on ToolManager, the account managers
 * or the refresher, then suspend on that component's state flow until a settled state appears and
 * compare it with what was expected. IDEs are matched by comparing IdeId.value with a tool id in
 * toolManager.model, or with an application type in the AvailableTools snapshot.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own; every read goes to the injected managers' current flow
 * values. configManager and enterpriseConfigManager are separate parameters of the same type: the
 * join handlers use the first and executeLeaveTbe uses the second.
 */
class TbeTestCommandExecutor(
  private val endUserAgreementManager: EndUserAgreementManager,
  private val storageManager: StorageManager,
  private val availableToolProvider: AvailableToolProvider,
  private val toolManager: ToolManager,
  private val accountManager: AccountManager,
  private val configManager: EnterpriseConfigManager,
  private val invitationManager: EnterpriseInvitationManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val uiGlobalState: UIGlobalState,
  private val toolLauncher: ToolLauncher,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val applicationsRefresher: ApplicationsRefresher,
  private val exitTrigger: ExitTrigger,
  private val versionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider,
  private val testJetBrainsProtocolHandler: TestJetBrainsProtocolHandler
) {

  /**
   * A null throwable message falls back to "failed to execute", so the caller always gets a result
   * object rather than an exception.
   */
  suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult {
    Logger.debug("execute command: $command")
    return try {
      executeCommand(command)
    } catch (t: Throwable) {
      Logger.warn(t, "failed to execute command")
      TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
    }
  }

  /**
   * Singleton commands match by equality and data-carrying ones by type check, which forwards
   * their fields. GetInstalledIdeInfo is routed to findLocalToolInfo.
   */
  private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult {
    return when (command) {
      TbeAccessCommand.Healthcheck -> TbeAccessCommandResult.Ok

      TbeAccessCommand.CompleteTechnicalOnboarding -> executeCompleteTechnicalOnboarding()

      TbeAccessCommand.AcceptLicense -> executeAcceptLicense()

      TbeAccessCommand.ListIdes -> executeListIdes()

      is TbeAccessCommand.ListIdeVersions -> executeListIdeVersions(command.id)

      TbeAccessCommand.ListInstalledIdes -> executeListInstalledIdes()

      TbeAccessCommand.JoinTBE -> executeJoinTBE()

      TbeAccessCommand.AwaitJoinTBE -> executeAwaitJoinTBE()

      is TbeAccessCommand.InstallIde -> executeInstallIde(command.id, command.version)

      TbeAccessCommand.CheckIfJoinedTBE -> executeCheckIfJoinedTBE()

      is TbeAccessCommand.RunIde -> executeRunIde(command.id)

      is TbeAccessCommand.UninstallIde -> executeUninstallIde(command.id)

      TbeAccessCommand.LeaveTbe -> executeLeaveTbe()

      is TbeAccessCommand.CheckIfUpdateAvailable -> executeCheckIfUpdateAvailable(command.id)

      is TbeAccessCommand.Update -> executeUpdate(command.id)

      is TbeAccessCommand.ChangeIdeUpdateQuality -> executeChangeIdeUpdateQuality(command)

      is TbeAccessCommand.CheckIfDowngradeAvailable -> executeCheckIfDowngradeAvailable(command.id)

      is TbeAccessCommand.Downgrade -> executeDowngrade(command.id)

      TbeAccessCommand.CheckForUpdates -> executeCheckForUpdates()

      is TbeAccessCommand.ResetSettings -> executeResetSettings(command.id)

      TbeAccessCommand.GetAppState -> executeGetAppState()

      TbeAccessCommand.ExitToolbox -> executeExitToolbox()

      TbeAccessCommand.CheckIfToolboxVersionRestricted -> executeCheckIfToolboxVersionRestricted()

      is TbeAccessCommand.GetInstalledIdeInfo -> findLocalToolInfo(command.id)

      is TbeAccessCommand.Login -> executeLogin(command.accountData)

      TbeAccessCommand.Logout -> executeLogout()

      TbeAccessCommand.ShowWindow -> executeShowWindow()

      TbeAccessCommand.HideWindow -> executeHideWindow()

      TbeAccessCommand.GetHandledUrls -> executeGetHandledUrls()
    }
  }

  /**
   * Returns every link the test protocol handler has recorded, stringified, in the handler's own
   * order.
   */
  private fun executeGetHandledUrls(): TbeAccessCommandResult =
    TbeAccessCommandResult.ListOfStrings(testJetBrainsProtocolHandler.arrivedLinks.map { it.toString() })


  private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
    // update comes from kotlinx MutableStateFlow and re-applies the copy if the value changes
    // concurrently, so other storage fields set meanwhile are kept.
    storageManager.storage.update {
      it.copy(onboarding = Onboarding.finished)
    }
    return TbeAccessCommandResult.Ok
  }

  private fun executeAcceptLicense(): TbeAccessCommandResult {
    endUserAgreementManager.accepted = true
    return TbeAccessCommandResult.Ok
  }

  /**
   * Preconditions are checked in order and the first match wins: an admin-level config yields the
   * admin message rather than the generic serverUrl one, and an existing enterprise account is
   * only checked when no config exists.
   */
  internal suspend fun executeJoinTBE(): TbeAccessCommandResult {
    val config = configManager.config.value

    return when {
      isAdminLevelConfig(config) -> TbeAccessCommandResult.Failed(
        "Admin machine config exists in the file system."
      )

      config != null -> TbeAccessCommandResult.Failed(
        "Machine config already exists for serverUrl=${configManager.config.value?.machineConfig?.tbeServerUrl}"
      )

      accountManager.enterprise.activeAccount.value != null -> TbeAccessCommandResult.Failed(
        "Enterprise account already exists."
      )

      else -> {
        // Waits at most 3000 ms for the UI to enter the CandidateEnterpriseConfig modal state; on
        // timeout the exception reaches execute and becomes Failed. The candidate config is
        // accepted, the invitation is closed, and the URL returned by the enterprise login is
        // opened through OS integration.
        val state = withTimeout(3000L) { uiGlobalState.awaitUIState<UIModalState.CandidateEnterpriseConfig>().config }
        configManager.acceptConfigFromLink(state)
        invitationManager.done()
        val url = accountManager.enterprise.initiateLogin(state.config)
        osIntegrationManager.openUrl(url)
        TbeAccessCommandResult.Ok
      }
    }
  }

  /**
   * Completes the join started by executeJoinTBE: it needs a machine config to exist, then waits
   * for login and for the next settled refresh.
   */
  private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
    return when {
      configManager.config.value == null -> TbeAccessCommandResult.Failed(
        "Machine config does not exist."
      )

      else -> {
        // No timeout applies here, so this suspends until an active enterprise account is
        // published.
        accountManager.enterprise.activeAccount.filterNotNull().first()
        // wait until the applications refresh has finished one way or another
        applicationsRefresher.status
          .filter { it is ApplicationsRefreshStatus.FinishedSuccessfully || it is ApplicationsRefreshStatus.Failed }
          .first()
          .let {
            // Only a Failed status is reported as failure, with its error text;
            // FinishedSuccessfully gives Ok.
            when (it) {
              is ApplicationsRefreshStatus.Failed -> TbeAccessCommandResult.Failed(
                "Refresh failed with ${it.error}."
              )

              else -> TbeAccessCommandResult.Ok
            }
          }
      }
    }
  }

  /**
   * Only an UnsupportedVersion dialog counts as restricted; every other dialog value gives Ok.
   */
  private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult {
    return when (versionUpdateDialogProvider.dialog.value) {
      is ToolboxVersionUpdateDialog.UnsupportedVersion -> TbeAccessCommandResult.Failed(
        "Version dialog is not empty."
      )

      else -> TbeAccessCommandResult.Ok
    }
  }

  /**
   * The cast assumes the provider already holds AvailableTools; otherwise the ClassCastException
   * reaches execute and becomes Failed.
   */
  private fun executeListIdes(): TbeAccessCommandResult {
    val availableTools = (availableToolProvider.state.value as AvailableTools).tools

    val ides = availableTools.values
      .map { toolWithVersions ->
        Ide(IdeId(toolWithVersions.tool.applicationType.value), toolWithVersions.tool.name)
      }

    Logger.debug("listIdes: ${ides.joinToString()}")
    return TbeAccessCommandResult.AvailableIdes(ides)
  }

  private fun executeListIdeVersions(id: IdeId): TbeAccessCommandResult {
    Logger.debug("list versions: $id")
    val knownIdes = (availableToolProvider.state.value as AvailableTools).tools.values
    // The return inside also exits the whole function, so the warning below runs only when no
    // tool's application type matches the id.
    knownIdes.firstOrNull { it.tool.applicationType.value == id.value }?.let { toolWithVersions ->
      toolWithVersions.versions
        .map { VersionInfo(it.version.name, it.version.quality.name, it.version.quality.order) }
        .also { Logger.debug("list versions: $id = $it") }
        .also { return TbeAccessCommandResult.IdeVersions(it) }
    }

    // Lists the known application types to make a mismatched id visible in the log.
    Logger.warn("ide $id not found. Available ides: ${knownIdes.map { it.tool.applicationType.value }}")
    return TbeAccessCommandResult.Failed(id.notFound())
  }

  private fun executeListInstalledIdes(): TbeAccessCommandResult {
    val ides = toolManager.model.value
      .mapNotNull {
        // Only channels that are Idle right now are listed; a channel still installing or in any
        // other state is skipped.
        when (val model = it.value) {
          is ChannelState.Idle -> {
            val tool = model.tool
            Ide(IdeId(tool.toolId.value), tool.toolName)
          }

          else -> null
        }
      }
    return TbeAccessCommandResult.InstalledIdes(ides)
  }

  private suspend fun executeInstallIde(id: IdeId, version: String?): TbeAccessCommandResult {
    Logger.debug("install: $id version $version")
    val availableTools = (availableToolProvider.state.value as AvailableTools).tools

    val ide = availableTools.values.firstOrNull { it.tool.applicationType.value == id.value }

    // A null version selects the tool's stable build; otherwise the newest build for that version
    // name. An unknown IDE leaves build null either way.
    val build = when {
      version == null -> ide?.stableToolBuild
      else -> ide?.latestBuildForVersion(version)
    }

    if (build == null) {
      Logger.warn("ide $id or build for version $version not found")
      return TbeAccessCommandResult.Failed(id.notFound())
    }

    Logger.debug("install build: $build")
    // install returns the id of the new channel, and the state flow of that channel is what gets
    // watched.
    val newChannelId = toolManager.install(build)
    val channelState = toolManager.channelState[newChannelId]
      ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    // Takes the first state that is no longer installing; only Idle counts as installed, and any
    // other settled state is a failure.
    val isInstalled = channelState
      .filter { !it.isInstalling() }
      .map { it is ChannelState.Idle }
      .first()
    return if (isInstalled) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed("Can't install $id.")
  }

  private fun executeCheckIfJoinedTBE(): TbeAccessCommandResult {
    // Ok only when the enterprise auth state is null; any other value is reported with its text.
    return when (val t = accountManager.enterprise.authState.value) {
      null -> TbeAccessCommandResult.Ok
      else -> TbeAccessCommandResult.Failed("authState=$t")
    }
  }

  private suspend fun executeRunIde(id: IdeId): TbeAccessCommandResult {
    // Uses the first channel whose tool id matches, whatever its state. The launch result is
    // awaited and discarded.
    return when (val channelId = toolManager.findInstalledIde(id)?.key) {
      null -> TbeAccessCommandResult.Failed(id.notFound())
      else -> toolLauncher.launchTool(channelId).await().let { TbeAccessCommandResult.Ok }
    }
  }

  private suspend fun executeUninstallIde(id: IdeId): TbeAccessCommandResult {
    // Same channel lookup as executeRunIde, so any matching channel is targeted.
    return when (val channelId = toolManager.findInstalledIde(id)?.key) {
      null -> TbeAccessCommandResult.Failed(id.notFound())
      else -> {
        toolManager.uninstall(channelId)
        val channelState = toolManager.channelState[channelId]
          ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Skips states while uninstalling, then takes the first Idle or NotInstalled: NotInstalled
        // means success, while Idle means the tool is still present.
        val isUninstalled = channelState
          .dropWhile { it.isUninstalling() }
          .filter { it is ChannelState.Idle || it is ChannelState.NotInstalled }
          .map { it is ChannelState.NotInstalled }
          .first()
        if (isUninstalled) TbeAccessCommandResult.Ok else TbeAccessCommandResult.Failed("Can't uninstall $id.")
      }
    }
  }

  private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
    // Logs out each account in the current snapshot, then leaves the organization, then waits for
    // the account list to become empty.
    accountManager.enterprise.accounts.value.forEach { accountManager.enterprise.logout(it.id) }
    enterpriseConfigManager.leaveOrganization()
    accountManager.enterprise.accounts
      .filter { it.isEmpty() }
      .first()
    // yield suspends once so other coroutines on the dispatcher can run before Ok is returned.
    yield()
    return TbeAccessCommandResult.Ok
  }

  /**
   * Reports Ok once the channel is Idle and its change options offer an update; the wait has no
   * timeout.
   */
  private suspend fun executeCheckIfUpdateAvailable(id: IdeId): TbeAccessCommandResult {
    val info = findChannelInfo(id)
    val channelState = toolManager.channelState[info?.id]
      ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val state = channelState
      .filter { it is ChannelState.Idle }
      .first()
    return if (state.changeOptions.update != null) TbeAccessCommandResult.Ok
    else TbeAccessCommandResult.Failed("no update for $id")
  }

  /**
   * The target build is read from the model snapshot before updating; after update the channel
   * must settle Idle with exactly that build id. Example: offered build X, channel settles Idle at
   * its old build, so the ids differ and Failed is returned.
   */
  private suspend fun executeUpdate(id: IdeId): TbeAccessCommandResult {
    val info = findChannelInfo(id)
    val update = info?.state?.changeOptions?.update
    if (info == null || update == null) {
      return TbeAccessCommandResult.Failed("no update for $id")
    }
    toolManager.update(info.id)
    val channelState = toolManager.channelState[info.id]
      ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val state = channelState
      .dropWhile { it.isUpdating() }
      .filter { it is ChannelState.Idle }
      .first()
    return if (state.tool.buildNumber == update.build.build.id) TbeAccessCommandResult.Ok
    else TbeAccessCommandResult.Failed("Can't update $id.")
  }

  /**
   * Replaces only the channel's update filter through copy and returns at once, without waiting
   * for the model to reflect it.
   */
  private fun executeChangeIdeUpdateQuality(command: TbeAccessCommand.ChangeIdeUpdateQuality): TbeAccessCommandResult {
    val channel = findChannelInfo(command.id)
      ?: return TbeAccessCommandResult.Failed("can't find ${command}.id")
    toolManager.changeChannelSettings(channel.id) { t -> t.copy(updateFilter = command.updateFilter) }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Same wait as the update check, but tests whether change options offer a downgrade.
   */
  private suspend fun executeCheckIfDowngradeAvailable(id: IdeId): TbeAccessCommandResult {
    val info = findChannelInfo(id)
    val channelState = toolManager.channelState[info?.id]
      ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val state = channelState
      .filter { it is ChannelState.Idle }
      .first()
    return if (state.changeOptions.downgrade != null) TbeAccessCommandResult.Ok
    else TbeAccessCommandResult.Failed("no downgrade for $id")
  }

  /**
   * Mirrors executeUpdate: the downgrade target is captured first, and success means the channel
   * settles Idle at exactly that build id.
   */
  private suspend fun executeDowngrade(id: IdeId): TbeAccessCommandResult {
    val info = findChannelInfo(id)
    val downgrade = info?.state?.changeOptions?.downgrade
    if (info == null || downgrade == null) {
      return TbeAccessCommandResult.Failed("no downgrade for $id")
    }
    toolManager.downgrade(info.id)
    val channelState = toolManager.channelState[info.id]
      ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    val state = channelState
      .dropWhile { it.isDowngrading() }
      .filter { it is ChannelState.Idle }
      .first()
    return if (state.tool.buildNumber == downgrade.build.build.id) TbeAccessCommandResult.Ok
    else TbeAccessCommandResult.Failed("Can't downgrade $id.")
  }

  /**
   * Schedules a refresh marked as a user request, skips leading refreshing statuses, and maps the
   * first settled status: FinishedSuccessfully gives Ok, Failed gives Failed.
   */
  private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
    applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    return applicationsRefresher.status
      .dropWhile { it.isRefreshing() }
      .filter { it is ApplicationsRefreshStatus.FinishedSuccessfully || it is ApplicationsRefreshStatus.Failed }
      .first()
      .let {
        when (it) {
          is ApplicationsRefreshStatus.FinishedSuccessfully -> TbeAccessCommandResult.Ok
          else -> TbeAccessCommandResult.Failed("Refresh has failed.")
        }
      }
  }

  /**
   * Waits for the channel to leave the resetting states and return to Idle; the outcome is not
   * inspected, so reaching Idle alone gives Ok.
   */
  private suspend fun executeResetSettings(id: IdeId): TbeAccessCommandResult {
    val info = findChannelInfo(id)
      ?: return TbeAccessCommandResult.Failed("can't find $id")
    toolManager.resetSettings(info.id)
    val channelState = toolManager.channelState[info.id]
      ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
    channelState
      .dropWhile { it.isResetting() }
      .filter { it is ChannelState.Idle }
      .first()
    return TbeAccessCommandResult.Ok
  }

  /**
   * Normal and CandidateEnterpriseConfig map to their own values; any other modal state is
   * reported as Other with its JVM class name. The account part is null when no enterprise account
   * is active.
   */
  private fun executeGetAppState(): TbeAccessCommandResult {
    val modalState = uiGlobalState.state.value
    val appState = when (modalState) {
      is UIModalState.Normal -> GlobalState.Normal
      is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
      else -> GlobalState.Other(modalState.javaClass.name)
    }

    return TbeAccessCommandResult.AppState(
      appState,
      accountManager.enterprise.activeAccount.value?.let {
        EnterpriseAccount(
          it.fullName,
          it.email,
          it.tbeServerUrl
        )
      }
    )
  }

  /**
   * The return type Nothing means exit never returns normally, so this branch produces no result
   * object.
   */
  private suspend fun executeExitToolbox(): Nothing {
    exitTrigger.exit("Exit is triggered via API")
  }

  /**
   * Each step can fail separately: no matching channel, no model entry for it, a tool that is not
   * an InstalledTool, or no VM options path. On success it returns absolute paths for the VM
   * options file and the installation directory, plus the build number as a string.
   */
  private fun findLocalToolInfo(id: IdeId): TbeAccessCommandResult {
    val info = findChannelInfo(id)
      ?: return TbeAccessCommandResult.Failed("can't find $id")
    // Re-reads toolManager.model, so this entry can be a newer snapshot than the one
    // findChannelInfo returned.
    val channelState = toolManager.model.value[info.id]
      ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
    val installedTool = channelState.tool as? InstalledTool
      ?: return TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
    val toolInstance = ToolInstance(channelState.channel, installedTool)
    val vmOptionsPath = toolInstance.vmoptionsPath
      ?: return TbeAccessCommandResult.Failed("No VM options paths is available for ${info.id}")
    val installationDir = channelState.channel.installationDirectory
    return TbeAccessCommandResult.LocalToolInfo(
      vmOptionsPath.toFile().absolutePath,
      installationDir.toFile().absolutePath,
      installedTool.buildNumber.toString(),
    )
  }

  private suspend fun executeLogin(account: AccountData): TbeAccessCommandResult.Ok {
    // The account and authorization come from AccountProvider and go to the JBA account manager;
    // any exception is left to execute, so a completed call always returns Ok.
    val result = AccountProvider.provideAccount(
      account.jbaLogin,
      account.password,
      account.jbaLogin,
      account.email
    )

    accountManager.jba.handleCredentials(
      result.account,
      result.authorization
    )

    return TbeAccessCommandResult.Ok
  }

  /**
   * Logs out each JBA account in the snapshot, waits for the list to empty, then also runs
   * executeLeaveTbe, whose result is ignored.
   */
  private suspend fun executeLogout(): TbeAccessCommandResult {
    accountManager.jba.accounts.value.forEach {
      accountManager.jba.logout(it.id)
    }
    accountManager.jba.accounts.filter { it.isEmpty() }.first()
    executeLeaveTbe()
    return TbeAccessCommandResult.Ok
  }

  /**
   * Delegates to the UI state; Ok is returned once the suspending call completes, as in
   * executeHideWindow.
   */
  private suspend fun executeShowWindow(): TbeAccessCommandResult {
    uiGlobalState.showWindow()
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeHideWindow(): TbeAccessCommandResult {
    uiGlobalState.hideWindow()
    return TbeAccessCommandResult.Ok
  }

  /**
   * Finds the first model entry whose tool id equals the IdeId value and pairs its key with that
   * state snapshot. Callers that then wait on channelState get live values, while info.state stays
   * as captured here.
   */
  private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
    return toolManager.model.value.entries.firstOrNull {
      it.value.tool.toolId.value == id.value
    }?.let { ChannelStateWithId(id = it.key, state = it.value) }
  }

  /**
   * Builds the shared not-found message used by the lookup handlers.
   */
  private fun IdeId.notFound() = "can't find IDE with id $value"

  /**
   * Matches the same way as findChannelInfo but returns the raw entry and does not check the
   * channel's state.
   */
  private fun ToolManager.findInstalledIde(id: IdeId): Map.Entry<ChannelId, ChannelState>? {
    return model.value.entries.firstOrNull {
      it.value.tool.toolId.value == id.value
    }
  }

  /**
   * Keeps only versions whose name equals versionName exactly and picks the one whose latest build
   * has the greatest id. Example: two entries named N with build ids 5 and 7 give the build with
   * id 7; no matching name gives null.
   */
  fun ToolWithVersions.latestBuildForVersion(versionName: String): ToolBuild? {
    return versions
      .filter { it.version.name == versionName }
      .maxByOrNull { it.latestBuild.id }
      ?.let { ToolBuild(tool, it.version, it.latestBuild) }
  }

  /**
   * Pairs a channel id with the state snapshot that was read alongside it.
   */
  private class ChannelStateWithId(
    val id: ChannelId,
    val state: ChannelState
  )
}
