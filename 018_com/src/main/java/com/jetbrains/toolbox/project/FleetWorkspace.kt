/*
 * Stores a checked-out project with several filesystem paths under one id and name, serializing
 * paths with OkioPathSerializer and the change time as ISO-8601 text.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class FleetWorkspace(
  override val id: ProjectId,
  override val name: String,
  val paths: Collection<@Serializable(OkioPathSerializer::class) Path>,
  @Serializable(InstantIso8601Serializer::class) override val lastModified: Instant
) : CheckedOutProject {
  /**
   * Never carries icons, so either theme yields null.
   */
  override val iconSet: IconSet
    get() = IconSet.EMPTY
}
