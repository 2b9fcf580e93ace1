/*
 * Keeps one combined list of service instances from all generators and routes feed updates and
 * user actions to them. Each new remote feed's services go to every generator, and a scheduler
 * refreshes every generator with a one-second duration. Whenever any generator's instances flow
 * emits, the flattened instances of all generators are published as serviceInstances. That
 * StateFlow starts eagerly in the given scope with an empty list. Connect goes to the generator
 * with the id, and disconnect goes to the parent of the instance with the id.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.collections.emptyList
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn

class ServiceManagerImpl(
  serviceGenerators: List<ServiceGenerator<out ServiceInstance>>,
  private val remoteApplications: RemoteApplications,
  val statisticsManager: StatisticsManager,
  private val scheduler: BackgroundTaskScheduler,
  coroutineScope: CoroutineScope,
) : ServiceManager {

  /**
   * The unchecked cast lets connect and update be called on out-projected generators; it is the
   * same list object, not a copy.
   */
  @Suppress("UNCHECKED_CAST")
  override val serviceGenerators: List<ServiceGenerator<ServiceInstance>> =
    serviceGenerators as List<ServiceGenerator<ServiceInstance>>

  override val serviceInstances: StateFlow<List<ServiceInstance>>

  init {
    coroutineScope.launch {
      // With collectLatest, a newer feed cancels the block still running for an older one.
      remoteApplications.remoteFeed.collectLatest { feed ->
        update(feed.services)
      }
    }

    coroutineScope.launch {
      scheduler.runAndSchedule(1.toDuration(DurationUnit.SECONDS)) {
        this@ServiceManagerImpl.serviceGenerators.forEach { it.refresh() }
      }
    }

    this.serviceInstances = channelFlow {
      serviceGenerators.forEach { serviceGenerator ->
        launch {
          // any generator change republishes the instances of all generators
          serviceGenerator.instances.collect {
            // Each emission rebuilds the full list from every generator's current value. For
            // example, generators holding 2 and 3 instances send a list of 5, whichever one
            // changed.
            send(this@ServiceManagerImpl.serviceGenerators.flatMap { generator -> generator.instances.value })
          }
        }
      }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
  }

  override suspend fun connect(id: String, config: ServiceConfig) {
    // An id that matches no generator makes this call do nothing.
    serviceGenerators.firstOrNull { it.id == id }?.connect(config)
  }

  override suspend fun disconnect(id: String) {
    // Unlike connect, first throws NoSuchElementException when no current instance has the id.
    serviceInstances.value.first { it.id == id }.parent.disconnect(id)
  }

  /**
   * Every service is offered to every generator, so 3 services and 2 generators make 6 update
   * calls.
   */
  fun update(services: List<Service>) {
    services.forEach { service ->
      for (serviceGenerator in serviceGenerators) {
        serviceGenerator.update(service)
      }
    }
  }
}
