package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of Space accounts to sorted service instances and forwards them.
 */
class SpaceInstancesCollector<T>(
    private val collector: FlowCollector<List<SpaceServiceInstance>>,
    private val service: SpaceServiceImpl,
) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit {
        val accounts = value as List<SpaceAccount>
        val instances = accounts.map { account -> SpaceServiceInstance(account, service) }.sortedWith(InstanceComparator())
        collector.emit(instances)
    }
}
