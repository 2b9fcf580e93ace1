/*
 * Runs remote test commands against Toolbox's managers and turns each outcome into a
 * TbeAccessCommandResult. execute sends each command to one handler; any thrown error becomes a
 * Failed result, and a command with no handler yields null. Most handlers read the current value
 * of a state flow: the available tools, the tool manager's channel model, the UI global state or
 * the enterprise account. They then either report that value or call one manager action on the
 * matching entry. For available tools, an IdeId's id string is compared with the tool's
 * application type; for channels in the model, it is compared with the tool id. Joining the
 * enterprise waits briefly for a candidate-config screen, returns Ok, and finishes the join later
 * in the given coroutine scope.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

/**
 * Executes remote test commands in Toolbox.
 */
class TbeTestCommandExecutor internal constructor(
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
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val applicationsRefresher: ApplicationsRefresher,
  private val coroutineScope: CoroutineScope,
) {

  /**
   * Any Throwable from a handler is logged and returned as Failed. This includes the timeout
   * thrown while joining the enterprise. A throwable without a message is reported as "failed to
   * execute".
   */
  suspend fun execute(command: TbeAccessCommand): TbeAccessCommandResult? {
    Logger.debug("execute command: $command")
    return try {
      executeCommand(command)
    }
    catch (t: Throwable) {
      Logger.warn(t, "failed to execute command")
      TbeAccessCommandResult.Failed(t.message ?: "failed to execute")
    }
  }

  /**
   * Object commands are matched with == and data-carrying ones with is, so the smart cast lets the
   * handler read command.id. A command not listed here falls to else, and execute returns that
   * null unchanged.
   */
  private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult? = when {
    command == TbeAccessCommand.Healthcheck -> TbeAccessCommandResult.Ok

    command == TbeAccessCommand.CompleteTechnicalOnboarding -> executeTechnicalOnboarding()

    command == TbeAccessCommand.AcceptLicense -> executeAcceptLicense()

    // Only available tools! (Available in repo, not downloaded)
    command == TbeAccessCommand.ListIdes -> executeListIdes()

    // only installed IDEs
    command == TbeAccessCommand.ListInstalledIdes -> executeListInstalledIdes()

    command == TbeAccessCommand.JoinTBE -> executeJoinTBE()

    command is TbeAccessCommand.InstallIde -> executeInstallIde(command.id)

    command == TbeAccessCommand.CheckIfJoinedTBE -> executeCheckIfJoinedTBE()

    command is TbeAccessCommand.RunIde -> executeRunIde(command.id)

    command is TbeAccessCommand.UninstallIde -> executeUninstallIde(command.id)

    command == TbeAccessCommand.LeaveTbe -> executeLeaveTbe()

    command is TbeAccessCommand.CheckIfUpdateAvailable -> executeCheckIfUpdateAvailable(command.id)

    command is TbeAccessCommand.Update -> executeUpdate(command.id)

    command is TbeAccessCommand.CheckIfDowngradeAvailable -> executeCheckIfDowngradeAvailable(command.id)

    command is TbeAccessCommand.Downgrade -> executeDowngrade(command.id)

    command == TbeAccessCommand.CheckForUpdates -> executeCheckForUpdates()

    command is TbeAccessCommand.ResetSettings -> executeResetSettings(command.id)

    command == TbeAccessCommand.GetAppState -> executeGetAppState()

    else -> null
  }

  /**
   * The onboarding field is written through the state flow's update, which retries the copy if the
   * stored value changes in between.
   */
  private fun executeTechnicalOnboarding(): TbeAccessCommandResult {
    storageManager.storage.update { it.copy(onboarding = Onboarding.finished) }
    return TbeAccessCommandResult.Ok
  }

  /**
   * Sets the acceptance flag directly and reports Ok without any further check.
   */
  private fun executeAcceptLicense(): TbeAccessCommandResult {
    endUserAgreementManager.accepted = true
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeJoinTBE(): TbeAccessCommandResult {
    // This local shadows the constructor field with its enterprise view, so every later use in
    // this method goes through that view.
    val accountManager = accountManager.enterprise
    // The account is captured before the background job starts, so the later logout targets the
    // account that was active when the command arrived.
    val prevAccount = accountManager.activeAccount.value
    // Suspends until the UI state becomes a CandidateEnterpriseConfig, for at most 3000 ms. When
    // none appears, withTimeout throws and execute reports Failed.
    val configUrl = withTimeout(3000) {
      uiGlobalState.state.first { it is UIModalState.CandidateEnterpriseConfig } as UIModalState.CandidateEnterpriseConfig
    }.configUrl
    // runs in the background so the command returns right away
    coroutineScope.launch {
      // The candidate holds the config's URL: the config is read from there, as the join screen reads it.
      val config = invitationManager.readAndValidate(configUrl) ?: return@launch
      // This point is reached only after the config has validated. A config that fails validation
      // leaves the previous account signed in, and the command has already returned Ok.
      if (prevAccount != null) {
        accountManager.logout(prevAccount.id)
      }
      // The config is accepted and the invitation closed before the login starts. The URL that
      // initiateLogin returns is then opened through the OS integration.
      configManager.acceptConfigFromLink(config)
      invitationManager.done()
      osIntegrationManager.openUrl(accountManager.initiateLogin(config.config))
    }
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeListIdes(): TbeAccessCommandResult {
    // Reported IDEs carry no version.
    val availableIdes = availableToolProvider.state.value.tools.values.map {
      // Each available tool becomes one entry, whose id is the tool's application type value.
      Ide(id = IdeId(it.tool.applicationType.value), name = it.tool.name, version = null)
    }
    Logger.debug("listIdes: ${availableIdes.joinToString()}")
    return TbeAccessCommandResult.AvailableIdes(availableIdes)
  }

  private suspend fun executeListInstalledIdes(): TbeAccessCommandResult {
    // Only channels whose state is ChannelState.Idle are reported. Channels in any other state are
    // left out of the list.
    val channels = toolManager.model.value.mapNotNull {
      when (val channelState = it.value) {
        is ChannelState.Idle ->
          Ide(id = IdeId(channelState.tool.toolId.value), name = channelState.tool.toolName, version = null)
        else -> null
      }
    }
    return TbeAccessCommandResult.InstalledIdes(channels)
  }

  private suspend fun executeInstallIde(ide: IdeId): TbeAccessCommandResult {
    Logger.debug("install: $ide")
    val allIdes = availableToolProvider.state.value.tools.values
    // The first available tool whose application type equals the requested id is chosen. A missing
    // tool and a tool without a stable build both lead to the Failed branch below.
    val ideWithVersions = allIdes.find { it.tool.applicationType.value == ide.id }
    // The stable build is installed; a null build means an unknown IDE.
    val toolBuild = ideWithVersions?.stableToolBuild
    if (toolBuild != null) {
      Logger.debug("install build: $toolBuild")
      toolManager.install(toolBuild)
      return TbeAccessCommandResult.Ok
    }
    else {
      Logger.warn("ide $ide or its build not found")
      return TbeAccessCommandResult.Failed(ide.notFound())
    }
  }

  /**
   * Returns Ok when the enterprise auth state is null. Otherwise it returns Failed with the auth
   * state's text in the message.
   */
  private suspend fun executeCheckIfJoinedTBE(): TbeAccessCommandResult {
    val account = accountManager.enterprise.authState.value
    return if (account == null) {
      TbeAccessCommandResult.Ok
    }
    else {
      TbeAccessCommandResult.Failed("authState=$account")
    }
  }

  private suspend fun executeRunIde(ide: IdeId): TbeAccessCommandResult {
    // Matches the first channel with this tool id, whatever its ChannelState. The method then
    // waits on launchTool's result before reporting Ok.
    val channelId = toolManager.findInstalledIde(ide)?.key
    if (channelId != null) {
      toolLauncher.launchTool(channelId).await()
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed(ide.notFound())
    }
  }

  private suspend fun executeUninstallIde(ide: IdeId): TbeAccessCommandResult {
    // Uses the same first-match lookup by tool id as running an IDE.
    val channelId = toolManager.findInstalledIde(ide)?.key
    if (channelId != null) {
      toolManager.uninstall(channelId)
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed(ide.notFound())
    }
  }

  private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
    // Every enterprise account is logged out before the organization is left.
    enterpriseAccountProvider.accounts.value.forEach {
      enterpriseAccountProvider.logout(it.id)
    }
    enterpriseConfigManager.leaveOrganization()
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeCheckIfUpdateAvailable(ide: IdeId): TbeAccessCommandResult {
    // Ok only when the first channel with this tool id offers an update option. A missing channel
    // and a missing option give the same Failed message.
    val channelState = findChannelInfo(ide)
    val update = channelState?.state?.changeOptions?.update
    return if (update != null) {
      TbeAccessCommandResult.Ok
    }
    else {
      TbeAccessCommandResult.Failed("no update for $ide")
    }
  }

  private suspend fun executeUpdate(ide: IdeId): TbeAccessCommandResult {
    val channelState = findChannelInfo(ide)
    val update = channelState?.state?.changeOptions?.update
    // Both checks are needed: the channel id is required for the update call, and the option shows
    // that an update exists.
    if (channelState != null && update != null) {
      toolManager.update(channelState.id)
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("no update for $ide")
    }
  }

  private suspend fun executeCheckIfDowngradeAvailable(ide: IdeId): TbeAccessCommandResult {
    val channelState = findChannelInfo(ide)
    // Uses the same pattern as the update check, reading the downgrade option instead.
    val downgrade = channelState?.state?.changeOptions?.downgrade
    return if (downgrade != null) {
      TbeAccessCommandResult.Ok
    }
    else {
      TbeAccessCommandResult.Failed("no downgrade for $ide")
    }
  }

  private suspend fun executeDowngrade(ide: IdeId): TbeAccessCommandResult {
    val channelState = findChannelInfo(ide)
    val downgrade = channelState?.state?.changeOptions?.downgrade
    // Downgrades only when the matching channel exists and offers a downgrade option.
    if (channelState != null && downgrade != null) {
      toolManager.downgrade(channelState.id)
      return TbeAccessCommandResult.Ok
    }
    else {
      return TbeAccessCommandResult.Failed("no downgrade for $ide")
    }
  }

  private suspend fun executeCheckForUpdates(): TbeAccessCommandResult {
    // Only schedules a refresh of the applications list, so Ok does not mean the refresh has
    // finished.
    applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeResetSettings(ide: IdeId): TbeAccessCommandResult {
    // Resets settings for the first channel with this tool id, whether or not any change option
    // exists.
    val channelState = findChannelInfo(ide)
    return if (channelState != null) {
      toolManager.resetSettings(channelState.id)
      TbeAccessCommandResult.Ok
    }
    else {
      TbeAccessCommandResult.Failed("can't find $ide")
    }
  }

  private suspend fun executeGetAppState(): TbeAccessCommandResult {
    // Normal and candidate-config states get their own values. Any other state is reported by its
    // JVM class name.
    val globalState = when (val state = uiGlobalState.state.value) {
      is UIModalState.Normal -> GlobalState.Normal
      is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
      else -> GlobalState.Other(state.javaClass.name)
    }
    // When no enterprise account is active, the state is reported with a null account.
    val account = accountManager.enterprise.activeAccount.value?.let {
      EnterpriseAccount(
        fullName = it.fullName,
        email = it.email,
        tbeServer = it.tbeServerUrl,
      )
    }
    return TbeAccessCommandResult.AppState(globalState = globalState, activeAccount = account)
  }

  /**
   * Returns the first channel whose tool id matches, together with its channel id. For example,
   * with a model {c1 → tool "A", c2 → tool "B"} and ide.id "B", the result is (c2, state of c2).
   */
  private fun findChannelInfo(ide: IdeId): ChannelStateWithId? =
    toolManager.model.value.toList().firstNotNullOfOrNull {
      if (it.second.tool.toolId.value == ide.id) {
        ChannelStateWithId(id = it.first, state = it.second)
      }
      else {
        null
      }
    }

  /**
   * Builds the shared message used when no tool or channel matches the id.
   */
  private fun IdeId.notFound() = "can't find IDE with id $id"

  /**
   * Does the same match as findChannelInfo but returns the model's map entry, whose key is the
   * channel id.
   */
  private fun ToolManager.findInstalledIde(id: IdeId): Map.Entry<ChannelId, ChannelState>? {
    return model.value.entries.firstOrNull {
      it.value.tool.toolId.value == id.id
    }
  }

  /**
   * Holds a channel id together with its state, so callers get both from one lookup.
   */
  private class ChannelStateWithId(
    val id: ChannelId,
    val state: ChannelState
  )
}
