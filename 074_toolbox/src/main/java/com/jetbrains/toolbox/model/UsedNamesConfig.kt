/*
 * Holds a list of names stored under the "used_names" key, which is empty when absent.
 */
package com.jetbrains.toolbox.model

import c.b.SerialName
import c.b.Serializable

@Serializable
data class UsedNamesConfig(@SerialName("used_names") val usedNames: List<String> = listOf())
