/*
 * Serializable plugin id with a nullable name; both properties are private to the class.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo(private val pluginId: String, private val pluginName: String?)
