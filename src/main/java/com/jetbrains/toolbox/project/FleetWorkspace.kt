package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * This data class represents a Fleet workspace that contains one or more filesystem paths.
 */
@Serializable
data class FleetWorkspace(
  /**
   * The unique ID of the fleet workspace.
   */
  override val id: ProjectId,


  /**
   * The user-readable name of the fleet workspace.
   */
  override val name: String,


  /**
   * The filesystem paths that make up this workspace.
   */
  val paths: Collection<@Serializable(with = OkioPathSerializer::class) Path>,


  /**
   * The date that the state of this workspace paths (eg. number of paths, content of the directory) changed the last time.
   */
  @Serializable(with = InstantIso8601Serializer::class)
  val lastModified: Instant
) : Project {


  /**
   * A getter with no backing field, so the icon set is not written out when serializing and every
   * workspace reports IconSet.EMPTY.
   */
  override val iconSet: IconSet
    get() = IconSet.EMPTY
}
