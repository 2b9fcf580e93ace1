/*
 * Holds one window's id and its visible, minimized, focused and primary flags as a serializable
 * value.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class WindowStateEntry(private val id: String, private val visible: Boolean, private val minimized: Boolean, private val focused: Boolean, private val primary: Boolean)
