/*
 * Handles an uninstall-feedback event by launching a coroutine on the UI global state, showing an
 * uninstall-feedback snackbar named after the feed item, and opening the feedback URL only when
 * the snackbar result equals true.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.UninstallFeedback

import com.jetbrains.toolbox.ui.SnackbarManagerImpl

import kotlinx.coroutines.launch

class ApplicationActivationHandler(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl
) : (RemoteFeedItem, UninstallFeedback) -> Unit {

    override fun invoke(remoteAppInfo: RemoteFeedItem, uninstallFeedback: UninstallFeedback) {
        uiGlobalState.launch {
            val snackbar = SnackbarInfo.uninstallFeedback(remoteAppInfo.name)
            // Any other result, including null if the manager returns one, leaves the URL
            // unopened.
            if (snackbarManager.showSnackbar(snackbar) == true) {
                osIntegrationManager.openUrl(uninstallFeedback.url)
            }
        }
    }
}
