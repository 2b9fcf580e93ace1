/*
 * Holds a serializable username and password pair; both fields are required when decoding.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
public data class LoginCredentials(
  val username: String,
  val password: String,
)
