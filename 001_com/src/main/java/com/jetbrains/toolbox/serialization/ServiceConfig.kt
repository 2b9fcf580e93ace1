/*
 * Serializable data holder for a name, a label, a url and a list of ItemList2 entries.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ServiceConfig (
        val name: String,
        val label: String,
        val url: String,
		val entries: List<ItemList2>
		)
