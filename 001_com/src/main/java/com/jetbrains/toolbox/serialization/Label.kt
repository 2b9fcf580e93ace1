/*
 * Wraps a single label string as a serializable value that only code in the same module can
 * construct.
 */
package com.jetbrains.toolbox.serialization

@kotlinx.serialization.Serializable
data class Label internal constructor (val label: String)
