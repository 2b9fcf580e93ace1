/*
 * Holds a single string in a serializable data class.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class StringWrapper(val value: String) {
    companion object
}
