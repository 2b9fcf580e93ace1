/*
 * Turns events streamed from a remote side over kRPC into local UI actions. configure gets two
 * service proxies from the RpcClient and collects three streams concurrently. Notifications become
 * error or info messages, URL requests are opened locally, and each snackbar is shown with its
 * result sent back under the snackbar's id. configure suspends until all three streams end, and a
 * failure in one cancels the others.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.remote.SnackbarService
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService

class RemoteEventHandler(
    private val notifications: Notifications,
    private val snackbarManager: SnackbarManager,
    private val urlHandler: UrlHandler
) : RemoteToolboxConfigurationProvider {

    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        val eventService = rpc.withService<EventService>()
        val snackbarService = rpc.withService<SnackbarService>()
        // coroutineScope waits for all three children, so configure returns only after every
        // stream completes, and an exception in any collector cancels its siblings and reaches the
        // caller.
        coroutineScope {
            launch { processNotifications(eventService) }
            launch { processOpenUrlRequests(eventService) }
            launch { processSnackbars(snackbarService) }
        }
    }

    private suspend fun processNotifications(service: EventService) {
        // kRPC streams stay open while collected. They are closed when this block
        // exits.
        coroutineScope {
            service.notifications().collect { message ->
                when (message.level) {
                    NotificationDto.Level.Error -> notifications.showErrorMessage(message.message)
                    NotificationDto.Level.Info -> notifications.showInfoMessage(message.message)
                }
            }
        }
    }

    private suspend fun processOpenUrlRequests(service: EventService) {
        coroutineScope {
            service.openUrlRequests().collect { url ->
                urlHandler.openUrl(url)
            }
        }
    }

    private suspend fun processSnackbars(service: SnackbarService) {
        coroutineScope {
            // Snackbars are handled one at a time, because the next one is collected only after
            // showSnackbar returns and its result has been sent back.
            service.snackbars().collect { snackbarData ->
                val result = snackbarManager.showSnackbar(snackbarData)
                service.result(snackbarData.id, result)
            }
        }
    }
}
