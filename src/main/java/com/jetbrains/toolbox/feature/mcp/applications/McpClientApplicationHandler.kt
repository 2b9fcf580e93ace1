/*
 * Base entity type for MCP client application handlers; each concrete subclass is its own type
 * whose entities are McpClientApplication instances. Subclasses provide name, image, detection and
 * configuration, while this class defines the shared state and auth attributes.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlin.reflect.KClass

/**
 * The subclass's qualified name becomes the entity type name; a class without one, such as an
 * anonymous class, throws during construction.
 */
abstract class McpClientApplicationHandler(
  clazz: KClass<out McpClientApplicationHandler>,
) : DurableEntityType<McpClientApplication>(
  clazz.qualifiedName ?: throw IllegalStateException("$clazz does not have a qualified name"),
  "",
  ::McpClientApplication,
) {

  val stateAttr = requiredValue("state", McpClientApplication.State.serializer())

  val authAttr = optionalRef<BuiltinMcpServerAuth>("auth", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE)

  override fun toString(): String = this::class.java.simpleName

  abstract fun name(application: McpClientApplication): String
  abstract fun image(application: McpClientApplication): Image?
  abstract suspend fun detectApplications()
  abstract suspend fun configure(application: McpClientApplication)

  context(_: ChangeScope)
  /**
   * Needs an enclosing ChangeScope, so it is only callable inside a change; every new application
   * is tagged with the toolbox storage key and starts in DETECTED.
   */
  fun new(): McpClientApplication {
    return new {
      it.set(Durable.storageKeyAttr, toolboxStorageKey)
      it.set(stateAttr, McpClientApplication.State.DETECTED)
    }
  }
}
