/*
 * Keeps runtime-only chat state in a single entity: the gateway's loading state and an optional
 * chat worker, both held as transient attributes rather than durable ones. Both setters go through
 * ensureStateExists, so callers never have to create the entity first, and the first write of
 * either value creates it. Every function needs a ChangeScope context, so these writes happen only
 * inside a change.
 */
package com.jetbrains.toolbox.ai.chat.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ai.chat.ChatWorkerImpl
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.common.LoadingState

internal class ChatInternalStateEntity(override val eid: EID): Entity {
    /**
     * Required attribute, so every new entity must be given a value at creation.
     */
    val gatewayState by GatewayStateAttr
    /**
     * Optional attribute; it stays null until setWorker is called.
     */
    val worker by WorkerAttr

    companion object: EntityType<ChatInternalStateEntity>(ChatInternalStateEntity::class, ::ChatInternalStateEntity) {
        private val GatewayStateAttr = requiredTransient<LoadingState<AiClientGateway>>("gatewayState")
        private val WorkerAttr = optionalTransient<ChatWorkerImpl>("worker")

        // Returns the single state entity, creating it in the Loading state if absent.
        context(_: ChangeScope)
        fun ensureStateExists(): ChatInternalStateEntity =
            singleOrNull()
                ?: new {
                    // The gateway starts as Loading until setGatewayState replaces it, for example
                    // with the loaded gateway.
                    it[GatewayStateAttr] = LoadingState.Loading
                }

        context(_: ChangeScope)
        fun setGatewayState(state: LoadingState<AiClientGateway>) {
            ensureStateExists()[GatewayStateAttr] = state
        }

        context(_: ChangeScope)
        fun setWorker(worker: ChatWorkerImpl) {
            ensureStateExists()[WorkerAttr] = worker
        }
    }
}
