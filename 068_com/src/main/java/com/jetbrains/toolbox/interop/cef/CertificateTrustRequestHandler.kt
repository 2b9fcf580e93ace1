/*
 * Handles a certificate trust request by showing an untrusted-certificate snackbar in the UI
 * global state's coroutine scope, then storing the returned answer under the request id and
 * scheduling a user-requested applications list refresh.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.CertificateTrustRequest
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import kotlinx.coroutines.launch

/**
 * Asks the user whether to trust the certificate, stores the answer and refreshes the applications list
 */
private fun onCertificateTrustRequest(
  request: CertificateTrustRequest,
  globalState: UIGlobalState,
  snackbarManager: SnackbarManagerImpl,
  certificateManager: CertificateManagerImpl,
  applicationManager: ApplicationManagerImpl
) {
  globalState.launch {
    // A null snackbar result ends the coroutine here, so no answer is stored and no refresh is
    // scheduled.
    val result = snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate(request)) ?: return@launch
    certificateManager.acceptCertificate(request.id, result)
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
  }
}
