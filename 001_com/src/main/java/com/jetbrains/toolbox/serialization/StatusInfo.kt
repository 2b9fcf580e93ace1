/*
 * Serializable record of an enabled flag and an optional InstallConfig proxy.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class StatusInfo(private val enabled : Boolean, private val proxy : InstallConfig?)
