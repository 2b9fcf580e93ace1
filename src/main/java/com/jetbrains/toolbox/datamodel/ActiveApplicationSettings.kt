/*
 * Holds a list of build strings as a kotlinx-serializable data class.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ActiveApplicationSettings(val builds: List<String>)
