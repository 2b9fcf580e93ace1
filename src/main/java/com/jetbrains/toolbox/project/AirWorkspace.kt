package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * An Air workspace made of several filesystem paths (an Air project with one path is a
 * [FileSystemProject]).
 */
@Serializable
data class AirWorkspace(
  override val id: ProjectId,
  override val name: String,
  val paths: Set<@Serializable(with = OkioPathSerializer::class) Path>,
  override val iconSet: IconSet = IconSet.EMPTY,
  @Serializable(with = InstantIso8601Serializer::class)
  override val lastModified: Instant,
  override val deleted: Boolean = false,
) : CheckedOutProject {
  override fun setDeleted(value: Boolean): AirWorkspace = copy(deleted = value)
}
