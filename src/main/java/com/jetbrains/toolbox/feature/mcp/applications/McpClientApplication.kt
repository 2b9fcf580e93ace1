/*
 * Wraps a database entity as an MCP client application, reading and writing its state and auth
 * through attributes supplied by the entity's type, which is cast to McpClientApplicationHandler.
 * Name, image and configuration are delegated to that handler, and the setters need a ChangeScope.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.platform.image.internal.Image
import kotlinx.serialization.Serializable

class McpClientApplication(override val eid: Int) : Entity {
    @Serializable
    enum class State {
        DETECTED,
        CONFIGURED,
        CONFIGURATION_ERROR,
    }

    /**
     * The cast throws ClassCastException if the entity's type is not a
     * McpClientApplicationHandler.
     */
    val handler: McpClientApplicationHandler
        get() = getRequired(Entity.Type) as McpClientApplicationHandler

    val rawState: State
        get() = getRequired(handler.stateAttr)

    /**
     * Get the presumed state of the client app. If the app is already configured, but a requisite
     * auth is missing, then consider the client app as misconfigured.
     */
    val state: State
        get() {
            val state = rawState
            return when {
                // Example: a stored CONFIGURED with no auth reads as CONFIGURATION_ERROR, while
                // every other stored state passes through unchanged.
                state == State.CONFIGURED && auth == null -> State.CONFIGURATION_ERROR
                else -> state
            }
        }

    context(_: ChangeScope)
    fun setState(state: State) {
        set(handler.stateAttr, state)
    }

    val auth: BuiltinMcpServerAuth?
        get() = getOptional(handler.authAttr)

    context(_: ChangeScope)
    fun setAuth(auth: BuiltinMcpServerAuth) {
        set(handler.authAttr, auth)
    }

    fun name(): String = handler.name(this)

    fun image(): Image? = handler.image(this)

    suspend fun configure(): Unit = handler.configure(this)

    companion object {
        // Keeps only the registered entity types that are handlers and joins the applications each
        // of them lists.
        fun all(): Collection<McpClientApplication> {
            return EntityType.all()
                .filterIsInstance<McpClientApplicationHandler>()
                .flatMap { it.all() }
        }
    }
}
