package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What must hold for a patch to count as applied: no stop word in the patcher's output, and the
 * listed files with their sizes and checksums.
 */
@Serializable
data class PatchAsserts(
  @SerialName("stop_words") val stopwords: PatchAssertsStopwords = PatchAssertsStopwords(),
  val checksums: List<AssertChecksum> = emptyList(),
)

/**
 * Words that mark a failed patch when the patcher prints them to its standard output or error.
 */
@Serializable
data class PatchAssertsStopwords(
  val stdout: List<String> = emptyList(),
  val stderr: List<String> = emptyList(),
)

/**
 * A file a patched installation must hold, with its size and checksums.
 */
@Serializable
data class AssertChecksum(
  val file: String,
  val size: Long,
  val checksums: List<RemoteChecksum> = emptyList(),
)
