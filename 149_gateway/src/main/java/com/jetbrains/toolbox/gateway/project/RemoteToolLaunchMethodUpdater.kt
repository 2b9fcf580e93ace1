/*
 * Converts cached launch-method DTOs into domain launch methods, dispatching on the DTO subtype
 * and scoping each id to its project environment. Available-tool methods get an extra "install-"
 * prefix, so their ids differ from installed-tool ids that share the same environment and launch
 * method id.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod

/**
 * The `when` has no else branch, so it compiles only while these two subtypes cover every
 * `CachedEnvironmentDto.LaunchMethod`.
 */
private fun CachedEnvironmentDto.LaunchMethod.toDomainMethod(projectEnvironmentId: String): LaunchMethod = when (this) {
  is CachedEnvironmentDto.InstalledToolLaunchMethod -> toDomainMethod(projectEnvironmentId)
  is CachedEnvironmentDto.AvailableToolLaunchMethod -> toDomainMethod(projectEnvironmentId)
}

/**
 * For environment "env1" and launch method id "m", this gives "install-env1:m", while the
 * installed variant below gives "env1:m".
 */
private fun CachedEnvironmentDto.AvailableToolLaunchMethod.toDomainMethod(projectEnvironmentId: String): RemoteAvailableToolLaunchMethod {
  return RemoteAvailableToolLaunchMethod(
    LaunchMethodId("install-${projectEnvironmentId}:${launchMethodId}"),
    toolId,
    name
  )
}

/**
 * Unlike the available variant, this also carries a channel converted by `DtoMappers.toLocal` and
 * the icon.
 */
private fun CachedEnvironmentDto.InstalledToolLaunchMethod.toDomainMethod(projectEnvironmentId: String): RemoteToolLaunchMethod {
  return RemoteToolLaunchMethod(
    LaunchMethodId("${projectEnvironmentId}:${launchMethodId}"),
    DtoMappers.toLocal(channelId),
    toolId,
    name,
    icon
  )
}
