/*
 * Dispatches a custom link by the last segment of its URI path. For "environment", the link is
 * turned into a connection, the environments page is shown, and the environment is created. A
 * remote development session is then started with the link's IDE and project hints. For "ssh", the
 * window is brought forward on the environments page, and other segments are only logged.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.EnvironmentId
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.net.URI

suspend fun SshRemoteProvider.runHandleCustomUri(uri: URI) {
    // Only the final segment counts, so "/a/b/ssh" matches "ssh", while a trailing slash yields an
    // empty segment and lands in else.
    when (uri.path.split("/").last()) {
        "new-environment" -> {
        }

        "environment" -> {
            try {
                val result = SshCustomLinkHandler.createEnvironment(uri, dialogService)
                // A null result means the user declined the addition, so nothing is created.
                if (result != null) {
                    newEnvironmentPage.setUserAndHost(result.connectionString)
                    toolboxUi.showWindowSuspending()
                    environmentUiPageManager.showPluginEnvironmentsPage(true)
                    // The session can start only here, once creation hands back an environment id,
                    // and it is launched in the plugin scope instead of running inside the
                    // callback.
                    newEnvironmentPage.createEnvironment { environmentId ->
                        pluginScope.launch {
                            remoteDevSessionStarter.start(
                                EnvironmentId(environmentId),
                                result.ideHint,
                                result.projectHint
                            )
                        }
                    }
                } else {
                    Logger.info("User rejected the addition of environment from uri '$uri'")
                }
            } catch (e: IllegalArgumentException) {
                Logger.warn(e, "Error during handling link '$uri'.")
                toolboxUi.showErrorInfoPopup(e)
            }
        }

        "ssh" -> {
            toolboxUi.showWindowSuspending()
            environmentUiPageManager.showPluginEnvironmentsPage()
        }

        else -> Logger.warn("Unhandled link: $uri")
    }
}
