/*
 * Joins a Code With Me session through an IDE Services enterprise account. It first resolves the
 * account: it reuses the active one when its server matches the command's machine config URL, or
 * else validates the config, opens a join dialog and suspends until an account becomes active. It
 * then fetches an auth header inside a download session's coroutine context and hands the server
 * URL, header and session id to the join service. Each failure it checks for logs a warning and
 * returns early without throwing.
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

/**
 * The command handler gets its collaborators through the constructor and keeps no state between
 * calls.
 */
class JoinCwmInTbeCommandHandlerImpl(
    private val accountManager: AccountManager,
    private val uiGlobalState: UIGlobalState,
    private val invitationManager: EnterpriseInvitationManager,
    private val joinService: CodeWithMeJoinService,
    private val downloadManager: DownloadManager,
) : JoinCwmInTbeCommandHandler {
    override suspend fun handle(installCommand: InstallCommand.JoinCwmInTbe) {
        val account = accountManager.enterprise.activeAccount.value?.let { account ->
            if (installCommand.machineConfigUrl.toString().startsWith(account.tbeServerUrl)) {
                Logger.info("The user is already logged into JetBrains IDE Services")
                account
            } else {
                Logger.warn("Install command failed: The user is logged to another JetBrains IDE Services instance")
                return
            }
        } ?: run {
            // A null result stops the command before any dialog is shown.
            val enterpriseConfig = invitationManager.readAndValidate(installCommand.machineConfigUrl.toString())
            if (enterpriseConfig == null) {
                Logger.warn("Install command failed: Can't fetch machine config from provided url: ${installCommand.machineConfigUrl}")
                return
            }
            uiGlobalState.updateState {
                // Only a Normal state is replaced, so a modal that is already open is never
                // overwritten; the wait below still runs in that case.
                if (it is UIModalState.Normal) {
                    // The flag asks the dialog flow to connect to Code With Me after joining,
                    // while this method waits for the account.
                    UIModalState.CandidateEnterpriseConfig(installCommand.machineConfigUrl.toString(), cwmConnectionAfterJoin = true)
                } else {
                    it
                }
            }
            // Wait for the user to join via the shown dialog
            withTimeoutOrNull(10.minutes) {
                // Takes the first non-null account; if none appears within 10 minutes the command
                // gives up.
                accountManager.enterprise.activeAccount.firstNotNull()
            } ?: run {
                Logger.warn("Install command failed: Failed to join JetBrains IDE Services")
                return
            }
        }

        val session = downloadManager.createSession()
        // The header is requested within the session context, and only LoginRequiredException is
        // caught here.
        val auth = try {
            withContext(session) {
                accountManager.enterprise.getAuth(account.id).header
            }
        } catch (e: LoginRequiredException) {
            Logger.warn("Install command failed: Failed to fetch token from JetBrains IDE Services")
            return
        }

        // Trailing slashes are trimmed, so "server//" becomes "server".
        joinService.joinCwme(account.tbeServerUrl.trimEnd('/'), auth, installCommand.sessionId)
    }

    companion object
}
