/*
 * Collects batches of certificate trust requests and handles them one at a time. For each request
 * it brings the window up and waits until it shows. It then offers a snackbar and passes any
 * decision to the certificate manager before clearing the prompt.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class CertificateTrustPrompter (
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManager,
    private val certificateManager: CertificateManagerImpl,
    private val untrustedCertificateHandler: UntrustedCertificateHandler
) : FlowCollector<List<CertificateTrustRequest>> {
    override suspend fun emit(value: List<CertificateTrustRequest>) {
        value.forEach { request ->
            uiGlobalState.showWindow()
            // Polls every 100 ms, so the snackbar only appears once the window is shown.
            while (!uiGlobalState.isWindowShown()) {
                delay(100)
            }
            val snackbarParams = snackbarManager.untrustedCertificate(request)
            val result = snackbarManager.showSnackbar(snackbarParams)
            // NoAction leaves the request and its prompt in place. The primary action accepts the
            // certificate and any other result rejects it.
            if (result != SnackbarResult.NoAction) {
                certificateManager.acceptCertificate(request.id, result == SnackbarResult.PrimaryAction)
                untrustedCertificateHandler.removePrompt(request)
            }
        }
    }
}
