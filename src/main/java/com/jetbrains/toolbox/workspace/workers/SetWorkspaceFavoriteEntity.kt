/*
 * Runs setWorkspaceFavorite for a favorite request inside request.useEntity, forwarding the same
 * API client and request unchanged.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest

import fleet.kernel.useEntity

internal suspend fun setWorkspaceFavoriteEntity(workspaceApi: DaemonWorkspacesApi, request: SetWorkspaceFavoriteRequest, ) {
  request.useEntity { setWorkspaceFavorite(workspaceApi, request) }
}
