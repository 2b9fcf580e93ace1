package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

/**
 * A single preference: a string value together with a flag that tells whether it is enabled.
 *
 * @param enabled determines if the value is being used
 * @param value contains the value that is represented as string
 */
@Serializable
data class Preference(val enabled: Boolean = false, val value: String = "")
