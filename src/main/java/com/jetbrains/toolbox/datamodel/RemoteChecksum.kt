/*
 * Pairs a checksum's algorithm name with its value, both as strings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Serialized field names are the property names, alg and value.
 */
@Serializable
data class RemoteChecksum(
  val alg: String,
  val value: String,
)
