/*
 * Hooks into ssh and ssh-add runs to give each run its own askpass log file under the cache
 * directory. The file's path is passed to the run through the TB_ASKPASS_LOG environment variable.
 * logFiles maps each run's context id to its file: before hooks add entries, and after hooks copy
 * the file into the debug log, delete it and drop the entry. ssh-add runs also open an
 * authentication session first and can be cancelled by the user's answer.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.openssh.runner.SshAddContext
import com.jetbrains.toolbox.openssh.runner.SshAddResult
import com.jetbrains.toolbox.openssh.runner.SshContext
import com.jetbrains.toolbox.openssh.runner.SshListener
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal class ToolboxSshListenerImpl(
    private val id: SshConnectionId,
    private val connectionInfo: ConnectionInfo,

    private val authenticationManager: SshAuthenticationManager,
    private val sshPromptHandler: SshPromptHandler,
    private val cacheLocation: Path,
) : SshListener {

    /**
     * Kept in a MutableStateFlow so concurrent hooks change the map through atomic update calls
     * instead of overwriting each other.
     */
    private val logFiles = MutableStateFlow<Map<String, Path>>(emptyMap())

    override suspend fun beforeSshAdd(context: SshAddContext) {
        authenticationManager.createSession(
            context.id, id, sshPromptHandler,
            connectionInfo.shouldAskForPassword
        )
        // The file is created before the user is asked, so a refusal has to delete it again.
        val logFile = createAskpassLogFile(id, context.id)
        val userDecision = sshPromptHandler.shouldAddKeyToSshAgent(context.keyPath)
        if (!userDecision) {
            Files.deleteIfExists(logFile)
            context.cancel()
        } else {
            context.environment += "TB_ASKPASS_LOG" to logFile.toString()
            logFiles.update { it + Pair(context.id, logFile) }
        }
    }

    override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
        authenticationManager.closeSession(context.id)
        // A nullable lookup, because a refused ssh-add run never registered a file and then
        // nothing is read.
        logFiles.value[context.id]?.let { readLogFile(it) }
        logFiles.update { it - context.id }
    }

    override suspend fun onSshAddAskpassRequest(context: SshAddContext) {
        authenticationManager.reportAskpassRequest(context.id)
    }

    override suspend fun beforeSsh(context: SshContext) {
        val logFile = createAskpassLogFile(id, context.id)
        context.environment += mapOf("TB_ASKPASS_LOG" to logFile.toString())

        logFiles.update { it + Pair(context.id, logFile) }
    }

    override suspend fun afterSsh(context: SshContext) {
        // getValue throws if beforeSsh did not register this context id.
        val logFile = logFiles.value.getValue(context.id)
        authenticationManager.closeSession(context.id)
        readLogFile(logFile)
        logFiles.update { it - context.id }
    }

    private fun createAskpassLogFile(id: SshConnectionId, sessionUuid: String): Path {
        val askpassLogDir = cacheLocation.resolve("askpass_log")
        val fileName =
            askpassLogDir.resolve("askpass_log_${id.normalized()}_${sessionUuid}}")

        Files.createDirectories(askpassLogDir)
        val logFile = askpassLogDir.resolve(fileName)
        // createFile throws when the file already exists, so a repeated session id for the same
        // connection fails here.
        Files.createFile(logFile)
        return fileName
    }

    private fun readLogFile(logFile: Path) {
        val askpassLog = String(Files.readAllBytes(logFile), Charsets.UTF_8)
        if (askpassLog.isNotEmpty()) {
            Logger.debug("Askpass log:\n$askpassLog")
        }
        Files.deleteIfExists(logFile)
    }
}

/**
 * Every character other than an ASCII letter or digit becomes an underscore, so a string like
 * user@host:22 turns into user_host_22.
 */
private fun SshConnectionId.normalized(): String {
    return this.toString().replace(notLetterAndNumberRegex, "_")
}

private val notLetterAndNumberRegex =
    """[^a-zA-Z0-9]""".toRegex()
