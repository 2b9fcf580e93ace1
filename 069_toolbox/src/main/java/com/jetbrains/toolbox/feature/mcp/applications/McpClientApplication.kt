/*
 * Keeps a durable database entity for an MCP client application, found by its handler id string
 * and holding a lifecycle state and an optional auth reference. New entities start as DETECTED
 * through create; state and auth change only inside a ChangeScope. Display name and image are not
 * stored: they come from a handler found in Koin under a qualifier equal to handlerId, so both are
 * null when no such handler is registered.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.rhizome.toolboxStorageKey

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

import org.koin.core.Koin
import org.koin.core.qualifier.named

class McpClientApplication(override val eid: EID) : Entity {
    val handlerId by handlerIdAttr

    /**
     * Stored value. Callers wanting the effective status should read state, since rawState stays
     * CONFIGURED even when auth is missing.
     */
    val rawState by stateAttr

    // A configured application without auth is reported as a configuration error
    val state: State
        get() = when {
            rawState == State.CONFIGURED && auth == null -> State.CONFIGURATION_ERROR
            else -> rawState
        }

    fun setState(scope: ChangeScope, state: State) = scope.set(this, stateAttr, state)

    val auth by authAttr

    fun setAuth(scope: ChangeScope, auth: BuiltinMcpServerAuth) = scope.set(this, authAttr, auth)

    fun name(koin: Koin): String? = handler(koin)?.name(this)

    fun image(koin: Koin): Image? = handler(koin)?.image(this)

    private fun handler(koin: Koin): McpClientApplicationHandler? {
        // getOrNull yields null rather than throwing when no definition exists for this qualifier.
        return koin.getOrNull(named(handlerId))
    }

    companion object : DurableEntityType<McpClientApplication>(McpClientApplication::class, ::McpClientApplication) {
        /**
         * Indexed so that byHandlerId can look entities up by this value.
         */
        private val handlerIdAttr = requiredValue("handlerId", String.serializer(), Indexing.INDEXED)
        private val stateAttr = requiredValue("state", State.serializer())
        private val authAttr = optionalRef<BuiltinMcpServerAuth>("auth", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

        /**
         * The state starts as DETECTED and no auth is set, so state reports DETECTED until
         * setState is called.
         */
        fun create(scope: ChangeScope, handlerId: String): McpClientApplication = scope.new {
            it[Durable.storageKeyAttr] = toolboxStorageKey
            it[this.handlerIdAttr] = handlerId
            it[this.stateAttr] = State.DETECTED
        }

        /**
         * Returns null for no match and the entity for one match. A second match fails the require
         * on the next iteration with an IllegalArgumentException naming both entities.
         */
        fun byHandlerId(handlerId: String): McpClientApplication? {
            var single: McpClientApplication? = null
            var found = false
            for (element in entities(handlerIdAttr, handlerId)) {
                require(!found) {
                    "Collection contains more than one matching element: $single, $element Only one instance for handlerId `$handlerId` is allowed"
                }
                single = element
                found = true
            }
            return single
        }
    }

    @Serializable
    enum class State {
        DETECTED,
        CONFIGURED,
        CONFIGURATION_ERROR
    }
}
