/*
 * A serializable remote checked-out project whose id combines its environment and remote project
 * IDs.
 */
package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
data class RemoteProject(
  val environmentId: EnvironmentId,
  private val remoteProjectId: String,
  override val name: String,
  override val iconSet: IconSet,
  override val lastModified: Instant,
  val location: String,
  val paths: List<String>,
) : CheckedOutProject {

  /**
   * Computed once at construction.
   */
  override val id = fullRemoteProjectId(environmentId, remoteProjectId)

  /**
   * Inline class, serialized as the bare string.
   */
  @JvmInline
  @Serializable
  value class EnvironmentId(val value: String)
}
