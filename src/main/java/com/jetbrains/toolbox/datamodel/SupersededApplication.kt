/*
 * Serializable record pairing an application id with an optional message.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without message; it then becomes an empty string.
 */
@Serializable
data class SupersededApplication(val id: String, val message: String = "")
