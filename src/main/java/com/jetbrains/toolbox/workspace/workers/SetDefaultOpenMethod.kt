/*
 * Tells the daemon workspaces API which open method a workspace should use by default.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.SetDefaultOpenMethodRequest as SetDefaultOpenMethodRequestBody
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest

internal suspend fun setDefaultOpenMethod(workspaceApi: DaemonWorkspacesApi, request: SetDefaultOpenMethodRequest, ) {
  // The API body shares its name with the platform request, hence the import alias; both the
  // workspace id and the open method id are sent as strings.
  workspaceApi.setDefaultOpenMethod(request.workspaceId.toString(), SetDefaultOpenMethodRequestBody {
    openMethodId = request.openMethodId.toString()
  })
}
