/*
 * Lists service generators, exposes live instances as a StateFlow, and connects or disconnects
 * services by id.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.flow.StateFlow

interface ServiceManager {
    val serviceGenerators : List<ServiceGenerator<ServiceInstance>>
    val serviceInstances: StateFlow<List<ServiceInstance>>

    suspend fun connect(id : String, config: ServiceConfig)
    suspend fun disconnect(id: String)

    /**
     * Returns the first generator with a matching id, or null if none matches.
     */
    fun getServiceGenerator(id: String) = serviceGenerators.firstOrNull { it.id == id }
}
