/*
 * Serializable record that pairs a plugin's name with its path and label.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class PluginDescriptor(val name:String,
                            val path:String,
                            val label:String)
