package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/** A custom trust store: where it lives and its password. */
@Serializable
data class KeystoreSettings(
  val location: String,
  val password: String,
)
