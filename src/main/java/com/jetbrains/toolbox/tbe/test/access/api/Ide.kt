/*
 * An IDE by id and name, with an optional version.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
data class Ide(val id: IdeId, val name: String, val version: String? = null)
