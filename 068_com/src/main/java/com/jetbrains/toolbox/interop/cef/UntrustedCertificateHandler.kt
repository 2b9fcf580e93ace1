/*
 * Shows an untrusted-certificate snackbar and records the user's decision with the certificate
 * manager, then schedules an applications list refresh tagged as a user request.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.CertificateTrustRequest
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.ui.SnackbarManagerImpl

class UntrustedCertificateHandler(
    private val snackbarManager: SnackbarManagerImpl,
    private val certInfo: CertificateTrustRequest,
    private val certificateManager: CertificateManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) {

    suspend fun run() {
        val result = snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate(certInfo))
        // A null result means the snackbar was dismissed without a decision
        if (result != null) {
            // Only a result equal to true accepts the certificate. Any other non-null result
            // passes false for the same certificate id.
            certificateManager.acceptCertificate(certInfo.id, result == true)
            // The refresh is scheduled only after a decision, so dismissing the snackbar leaves
            // the applications list untouched.
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }

    }
}
