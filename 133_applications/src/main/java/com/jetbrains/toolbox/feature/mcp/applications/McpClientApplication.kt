/*
 * Presents a database entity as an MCP client application whose attribute keys and behaviour come
 * from the handler stored as its entity type. Stored state and auth are read and written through
 * that handler's attributes, with writes requiring a ChangeScope, while name, image and configure
 * are passed on to the handler. all() collects applications from every registered handler type.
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
  val handler get() = getRequired(Entity.type) as McpClientApplicationHandler

  val rawState: State get() = getRequired(handler.stateAttr)

  val state: State
    get() {
      val rawState = rawState
      val rawAuth = auth
      // A record stored as CONFIGURED with no auth is reported as CONFIGURATION_ERROR, while
      // rawState still shows the stored value.
      return if (rawState == State.CONFIGURED && rawAuth == null) {
        State.CONFIGURATION_ERROR
      } else {
        rawState
      }
    }

  context(_: ChangeScope)
  fun setState(state: State) {
    set(this, handler.stateAttr, state)
  }

  val auth: BuiltinMcpServerAuth? get() = getOptional(handler.authAttr)

  context(_: ChangeScope)
  fun setAuth(auth: BuiltinMcpServerAuth) {
    set(this, handler.authAttr, auth)
  }

  fun name() = handler.name(this)

  fun image() = handler.image(this)

  suspend fun configure() = handler.configure(this)

  @Serializable
  enum class State {
    DETECTED,
    CONFIGURED,
    CONFIGURATION_ERROR,
  }

  companion object {
    fun all(): Collection<McpClientApplication> = EntityType.all()
      .filterIsInstance<McpClientApplicationHandler>()
      .flatMap { it.all() }
  }
}
