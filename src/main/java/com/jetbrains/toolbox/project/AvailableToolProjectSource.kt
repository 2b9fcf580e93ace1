/*
 * Serializable project source tied to an available tool and its major version, named
 * "available-tool" when serialized, with a nullable sourceFile written through OkioPathSerializer.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("available-tool")
data class AvailableToolProjectSource(

  override val lastInteraction: Instant,
  override val toolId: ApplicationType,

  @Serializable(OkioPathSerializer::class)
  override val sourceFile: Path?,

  val majorVersion: String
  ) : ManagedToolProjectSource
