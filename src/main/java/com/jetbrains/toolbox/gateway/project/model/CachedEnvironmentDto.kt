/*
 * Holds a serializable snapshot of one environment from one provider: its projects and the ways
 * they can be launched. kotlinx.serialization encodes the whole tree. Each project stores its
 * launch options as integers rather than embedded objects, and the launch methods form a sealed
 * family so the encoded form records which variant each entry is.
 */
package com.jetbrains.toolbox.gateway.project.model

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
public data class CachedEnvironmentDto(val providerId: String, val environmentId: String, val projects: List<Project>,
                                       val launchMethods: List<LaunchMethod>) {

  /**
   * lastModified is written as ISO-8601 text, and either theme's icon may be null.
   */
  @Serializable
  public data class Project(val id: String, val name: String, val location: String, val paths: List<String>,
                            val lightIcon: ImageData?, val darkIcon: ImageData?,
                            @Serializable(with = InstantIso8601Serializer::class) val lastModified: Instant,
                            val launchMethods: List<Int>) {

    public object Factory {}
  }

  @Serializable
  public sealed interface LaunchMethod {
    public object Factory {}
  }

  @Serializable
  public data class AvailableToolLaunchMethod private constructor(val launchMethodId: String,
                                                           val toolId: ApplicationType,
                                                           val name: String) : LaunchMethod

  /**
   * Private constructors limit creation to code inside this class; unlike the available variant,
   * this one adds a channel id and an optional icon.
   */
  @Serializable
  public data class InstalledToolLaunchMethod private constructor(val launchMethodId: String,
                                                           val channelId: RemoteChannelId,
                                                           val toolId: ApplicationType,
                                                           val name: String, val icon: ImageData?) : LaunchMethod

  public object Factory {}
}
