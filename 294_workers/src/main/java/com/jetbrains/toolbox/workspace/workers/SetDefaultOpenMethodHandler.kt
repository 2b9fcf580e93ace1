/*
 * Runs SetDefaultOpenMethodRequestHandler for one request entity inside useEntity and logs any
 * failure instead of letting it propagate.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest

import fleet.kernel.useEntity

internal suspend fun DaemonWorkspacesApi.handleSetDefaultOpenMethod(request: SetDefaultOpenMethodRequest) {
  useEntity(request) {
    SetDefaultOpenMethodRequestHandler(this@handleSetDefaultOpenMethod, request).runCatching {
      work()
    }.onFailure {
      // Errors stop here, so the caller sees normal completion and this function does not retry
      // the request.
      DLog.error("SetDefaultOpenMethodRequestHandler: ${it.message}", it)
    }
  }
}
