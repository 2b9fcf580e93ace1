/*
 * Models one argument of a user MCP config as a plain string value, a project path with a suffix,
 * or a secret identified by a UUID.
 */
package com.jetbrains.toolbox.feature.mcp.config

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Being sealed and serializable, each variant is written with a type discriminator based on its
 * class name, so renaming or moving a subclass changes the stored form.
 */
@Serializable
sealed interface UserMcpConfigArgument {
  @Serializable
  class ValueArgument(val value: String) : UserMcpConfigArgument

  @Serializable
  class ProjectPathArgument(val suffix: String) : UserMcpConfigArgument

  @Serializable
  class KeychainSecretArgument(val secretId: Uuid) : UserMcpConfigArgument
}
