/*
 * Connects to an IDE in a dev environment, preparing its client in a background coroutine on the
 * plugin scope.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IdeConnectionHelper(
  private val ideManager: ClientHelper,
  private val pluginScope: CoroutineScope,
) {
  fun connectToIde(devEnvId: String, ideTypeId: String, ideBuild: String) {
    val productCode = getProductCode(ideTypeId, ideBuild)
    // launch returns at once, so connectToIde below may start before prepareClient finishes.
    pluginScope.launch {
      ideManager.prepareClient(devEnvId, productCode)
    }
    ideManager.connectToIde(devEnvId, productCode, null)
  }
}
