/*
 * Handles output lines from an agent deployment over SSH. A line that decodes as a deploy result
 * is returned as the connection details. Stdout lines that look like JSON are passed to structured
 * logging for this environment.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SshDeployOutputCallbacks
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn

class AgentDeploymentOutputCallbacks(
    private val environmentId: String,
    private val logger: Logger,
    private val loggingCallbacks: AgentDeploymentLoggingCallbacks,
) : SshDeployOutputCallbacks<DaemonConnectionDetails> {

    /**
     * Returns the decoded value itself as the connection details, and null for any line that is
     * not a result line.
     */
    override fun tryParseResult(line: String): DaemonConnectionDetails? {
        // agent's result line
        val deployResult = SharedDeployUtil.decodeDeployResult(line)
        if (deployResult != null) {
            // restListenOn is nullable, so the log shows a placeholder instead of "null", while
            // rpcListenOn is read without a check.
            val restAddress = deployResult.restListenOn?.presentableAddress ?: "unavailable/legacy"
            logger.info(
                "Agent listens on rpc: ${deployResult.rpcListenOn.presentableAddress}, rest: $restAddress" +
                        " -> exiting deploy process"
            )
            return deployResult
        }
        return null
    }

    override suspend fun handleCustomStdoutLine(line: String) {
        // Only lines starting with '{' are treated as structured logging output
        if (line.startsWith("{")) {
            // A failed parse only logs a warning and the line is dropped. Lines not starting with
            // '{' are ignored here without any log.
            if (!loggingCallbacks.tryLogFromStructuredLoggingOutput(line, environmentId)) {
                logger.warn("Unable to parse line as structured logging: $line")
            }
        }
    }

}
