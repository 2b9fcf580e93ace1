/*
 * Holds the serializable patch assertions: stop words, read under the key stop_words, and a list
 * of checksums.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats both fields as optional, so input without them decodes to these
 * defaults.
 */
@Serializable
data class PatchAsserts(
  @SerialName("stop_words") val stopwords: PatchAssertsStopwords = PatchAssertsStopwords(),
  val checksums: List<AssertChecksum> = emptyList(),
)
