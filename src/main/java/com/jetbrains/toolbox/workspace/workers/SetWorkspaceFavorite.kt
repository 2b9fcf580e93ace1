/*
 * Marks or unmarks a workspace as favorite by sending the request's flag to the daemon workspaces
 * API, keyed by the workspace id string.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.SetWorkspaceFavoriteRequest as SetWorkspaceFavoriteRequestBody
import com.jetbrains.toolbox.platform.workspace.requests.SetWorkspaceFavoriteRequest

internal suspend fun setWorkspaceFavorite(workspaceApi: DaemonWorkspacesApi, request: SetWorkspaceFavoriteRequest,
) {
  workspaceApi.setWorkspaceFavorite(request.workspaceId.toString(),
                                    SetWorkspaceFavoriteRequestBody {
                                      // The flag is passed unchanged, so one call handles both
                                      // true and false.
                                      favorite = request.favorite
                                    })
}
