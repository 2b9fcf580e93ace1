/*
 * Handles a Code With Me join command from IDE Services: it resolves an enterprise account,
 * fetches that account's token and joins the session. An active account is reused only if the
 * machine config URL starts with its server URL; otherwise the handler stops. With no active
 * account, it validates the config, turns a Normal UI state into a candidate-config prompt and
 * waits up to ten minutes for a login. Every failure is logged as a warning, and the command then
 * ends without joining.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.installCommands.InstallCommand
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.network.DownloadManager
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class JoinCwmInTbeCommandHandlerImpl(
  private val accountManager: AccountManager,
  private val uiGlobalState: UIGlobalState,
  private val invitationManager: EnterpriseInvitationManager,
  private val joinService: CodeWithMeJoinService,
  private val downloadManager: DownloadManager,
) : JoinCwmInTbeCommandHandler {

  override suspend fun handle(installCommand: InstallCommand.JoinCwmInTbe) {
    val machineConfigUrlString = installCommand.machineConfigUrl.toString()
    val activeAccount = accountManager.enterprise.activeAccount.value
    val tbeAccount = if (activeAccount != null) {
      if (machineConfigUrlString.startsWith(activeAccount.tbeServerUrl)) {
        Logger.info("The user is already logged into JetBrains IDE Services")
        activeAccount
      } else {
        Logger.warn("Install command failed: The user is logged to another JetBrains IDE Services instance")
        return
      }
    } else {
      val tbeConfig = invitationManager.readAndValidate(machineConfigUrlString)
      if (tbeConfig == null) {
        Logger.warn("Install command failed: Can't fetch machine config from provided url: ${installCommand.machineConfigUrl}")
        return
      }
      // Only a Normal modal state is replaced, so any other dialog that is already showing stays
      // as it is.
      uiGlobalState.updateState {
        when (it) {
          is UIModalState.Normal -> UIModalState.CandidateEnterpriseConfigAndCodeWithMeConnection(
            tbeConfig
          )

          else -> it
        }
      }
      // Wait for the user to log in through the suggested config
      withTimeoutOrNull(10.minutes) { accountManager.enterprise.activeAccount.firstNotNull() }
    }
    // Null can only come from the login wait, when no account appeared within ten minutes.
    if (tbeAccount == null) {
      Logger.warn("Install command failed: Failed to join JetBrains IDE Services")
      return
    }
    val session = downloadManager.createSession()
    val token = try {
      // The token is fetched inside the context of a fresh download session, and a
      // LoginRequiredException ends the command.
      withContext(session) { accountManager.enterprise.getToken(tbeAccount.id) }
    } catch (e: LoginRequiredException) {
      Logger.warn("Install command failed: Failed to fetch token from JetBrains IDE Services")
      return
    }

    // The join uses the account's server URL rather than the machine config URL, with trailing
    // slashes trimmed.
    joinService.joinCwme(tbeAccount.tbeServerUrl.trimEnd('/'), token, installCommand.sessionId)
  }

  companion object
}
