package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

/*
 * This is a class that represents a simple feature toggle.
 *
 * @param enabled determines if the toggle is switched on
 */
@Serializable
data class Toggle(val enabled : Boolean = true)
