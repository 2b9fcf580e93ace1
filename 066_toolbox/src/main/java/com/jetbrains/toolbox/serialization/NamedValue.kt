/*
 * Serializable name and value pair; the value may be left out of the input, and the default is
 * then used.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class NamedValue(val name: String, val value: String = "")
