/*
 * Serializable record pairing an enabled flag with a ServiceEndpoint and an optional
 * InstallConfig.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionSettings2(private val enabled : Boolean, private val config : ServiceEndpoint, private val proxy : InstallConfig?)
