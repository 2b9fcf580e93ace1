/*
 * Connects a fixed list of services to the remote feed, reports their state on a schedule, and
 * merges all their instances into one state flow. All of this starts in init on the object's own
 * coroutine scope. connect picks a service by its id. disconnect finds the owning service through
 * the merged instance list, so it only sees instances that list has already published.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn

class ServiceManagerImpl(services: List<Service<out ServiceInstance>>,
                         private val remoteApplications: RemoteApplications,
                         private val statisticsManager: StatisticsManager,
                         private val scheduler: BackgroundTaskScheduler) : ServiceManager {

    override val services: List<Service<ServiceInstance>> = services as List<Service<ServiceInstance>>
    override val serviceInstances: StateFlow<List<ServiceInstance>>

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; Dispatchers.IO
     * runs the work off the caller's thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO



    init {
        launch {
            // collectLatest drops a pending block when a newer feed value arrives.
            remoteApplications.remoteFeed.collectLatest {
                update(it.services)
            }
        }

        launch {
            scheduler.runAndSchedule(1000) {
                statisticsManager.reportServiceState(this@ServiceManagerImpl)
            }
        }

        // Republishes the combined instances of all services whenever any single service changes
        serviceInstances = channelFlow {
            for (service in services) {
                launch {
                    service.serviceInstances.collectLatest {
                        val output = mutableListOf<ServiceInstance>()
                        // The list is rebuilt from every service's current value, not just the one
                        // that changed, so it always holds all services' instances in service
                        // order: A with [a1] and B with [b1, b2] give [a1, b1, b2].
                        for (service in services) {
                            output.addAll(service.serviceInstances.value)
                        }
                        send(output)
                    }
                }

            }

        }.stateIn(this, SharingStarted.Eagerly, initialValue = emptyList())

    }

    override suspend fun connect(id: String, config: ServiceConfig) {
        // An unknown id is ignored silently.
        val serviceParent = services.find { it.id == id } ?: return

        serviceParent.connect(config)
    }

    suspend fun disconnect(id: String) {
        // first throws NoSuchElementException when no published instance has this id.
        val serviceInstance = serviceInstances.value.first { it.id == id }

        serviceInstance.parent.disconnect(id)
    }

    fun update(infos: List<ServiceInfo>) {
        // Every info goes to every service, so 3 infos and 2 services make 6 update calls.
        for (info in infos) {
            for (service in services) {
                service.update(info)
            }
        }
    }
}
