/*
 * Holds a keystore location and password as a mutable, kotlinx-serializable record with both
 * fields required.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class KeystoreSettings(
  var location: String,
  var password: String
)
