/*
 * Turns a failed RPC handshake into an environment error with a plain message, a localized message
 * and, where the environment allows it, a fix the user can run. HandshakeFailed picks each text by
 * the kind of HandshakeResult.Failed it wraps. It builds its description from the environment's
 * features, offering a forced reconnect only when one of them is Deployable.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rpc.model.HandshakeResult

sealed class RpcError : EnvironmentError() {
    /**
     * The failed handshake is public for callers, while the feature list is read only to build the
     * fix.
     */
    class HandshakeFailed(
        private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
        val failedHandshake: HandshakeResult.Failed,
    ) : RpcError() {
        /**
         * Neither when expression has an else branch, so a new handshake result kind must be added
         * to both before this compiles.
         */
        override val message = when (failedHandshake) {
            is HandshakeResult.Error -> "Fatal error during handshake: ${failedHandshake.errorMessage}"
            is HandshakeResult.ClientFailure -> "Handshake failed: Toolbox Agent doesn't meet the requirements"
            is HandshakeResult.ServerFailure -> "Handshake failed: local Toolbox App doesn't meet the requirements"
            is HandshakeResult.UpdateNeeded -> "Handshake failed: update local Toolbox App to at least ${failedHandshake.minimalVersion.number}"
            HandshakeResult.ServerWillUpdate -> "Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update"
        }

        /**
         * These are the same cases as message, written as translatable keys whose {{...}}
         * placeholders are filled from the named pairs; for example, version gets
         * minimalVersion.number as a string.
         */
        override val localized: LocalizableString = when (failedHandshake) {
            is HandshakeResult.Error -> trl("Fatal error during handshake: {{errorMessage}}", "errorMessage" to failedHandshake.errorMessage)
            is HandshakeResult.ClientFailure -> trl("Handshake failed: Toolbox Agent doesn't meet requirements")
            is HandshakeResult.ServerFailure -> trl("Handshake failed: local Toolbox App doesn't meet requirements")
            HandshakeResult.ServerWillUpdate -> trl("Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update")
            is HandshakeResult.UpdateNeeded -> trl("Handshake failed: update local Toolbox App to at least {{version}}", "version" to failedHandshake.minimalVersion.number.toString())
        }

        /**
         * This is computed once at construction from the getter below, and it is null when no
         * feature is Deployable, so no fix is shown.
         */
        override val description: List<DescriptionTree>? = forceDeployFix

        // Offers a forced redeploy when the environment supports deploying the agent
        private val forceDeployFix: List<DescriptionTree>?
            get() = devEnvironmentFeatures.filterIsInstance<DevEnvironmentFeature.Deployable>().firstOrNull()
                ?.let { deployableFeature ->
                    listOf(
                        DescriptionTree.Text(trl("Problem might be resolved by reconnecting forcefully which will redeploy the agent and kill all running agents on remote side")),
                        DescriptionTree.AsyncAction(trl("Force reconnect")) { deployableFeature.redeploy(true) },
                    )
                }
    }
}
