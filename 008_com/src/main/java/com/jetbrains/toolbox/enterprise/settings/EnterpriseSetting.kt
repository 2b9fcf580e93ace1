/*
 * Serializable setting holding a value and a forced flag.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

/**
 * The description is serialized but not readable from outside the class.
 */
@Serializable
data class EnterpriseSetting(val value: String, val forced: Boolean, private val description: String?)
