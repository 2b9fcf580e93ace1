package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * The id of a remote project: its environment's id and its id within that environment, so equal remote ids in two
 * environments stay apart.
 */
fun fullRemoteProjectId(environmentId: RemoteProject.EnvironmentId, remoteProjectId: String): ProjectId =
    ProjectId("${environmentId.value}/$remoteProjectId")
