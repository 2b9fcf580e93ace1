/*
 * Serializable plugin author record whose link may be absent.
 */
package com.jetbrains.toolbox.platform.plugins

import kotlinx.serialization.Serializable

@Serializable
data class PluginAuthor(val name: String, val link: String?)
