/*
 * For each SetDefaultOpenMethodRequest entity matched in the kernel, launches a coroutine that
 * passes it to handleSetDefaultOpenMethod on this API.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.requests.SetDefaultOpenMethodRequest

import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach

internal suspend fun DaemonWorkspacesApi.syncDefaultOpenMethodRequests() {
  SetDefaultOpenMethodRequest.each().launchOnEach {
    handleSetDefaultOpenMethod(it)
  }
}
