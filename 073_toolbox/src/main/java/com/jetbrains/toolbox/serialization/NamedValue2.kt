/*
 * Serializable string pair whose value may be omitted from decoded input, which then takes its
 * default.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class NamedValue2(val key: String, val value: String = "")
