/*
 * Adapts a ClientDecisions into a suspend function type so callers can invoke it directly,
 * forwarding each request string to shouldCloseAgentAndRedeploy and returning its Boolean.
 */
package com.jetbrains.toolbox.rpc

internal class CloseAgentAndRedeployDecision(private val decisions: ClientDecisions) :
    suspend (String) -> Boolean {

    override suspend fun invoke(request: String): Boolean {
        return decisions.shouldCloseAgentAndRedeploy(request)
    }
}
