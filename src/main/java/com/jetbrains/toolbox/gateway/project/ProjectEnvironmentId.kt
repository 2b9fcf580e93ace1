package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.project.RemoteProject

/**
 * The environment id a remote project keeps: "providerId:environmentId", which the project
 * launcher splits again at the first colon.
 */
fun DevEnvironmentId.toProjectEnvironmentId(): RemoteProject.EnvironmentId =
    RemoteProject.EnvironmentId("${providerId.value}:$environmentId")
