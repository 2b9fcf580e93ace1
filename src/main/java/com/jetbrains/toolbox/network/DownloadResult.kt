/*
 * Models a download outcome as a closed set of cases, each reporting success through isSuccessful.
 * Not-modified and downloaded count as success, while not-connected, cancelled and failed do not.
 * The Error interface exposes a message on the two failing cases that carry one.
 */
package com.jetbrains.toolbox.network

sealed class DownloadResult {

  abstract fun isSuccessful(): Boolean

  interface Error {
    val error: String
  }

  data object NotModified : DownloadResult() {
    override fun isSuccessful(): Boolean = true
  }

  data class NotConnected(
    override val error: String
  ) : DownloadResult(), Error {
    override fun isSuccessful(): Boolean = false
  }

  /**
   * Private properties stay hidden from callers but still take part in the generated equals,
   * hashCode and toString.
   */
  data class Downloaded(
    private val supportRanges: Boolean?,
    private val lastModified: String?,
    val eTag: String?,
    private val contentRange: String?,
    val contentType: String?,
    private val downloadedSize: Long,
    val fromCache: Boolean = false
  ) : DownloadResult() {
    override fun isSuccessful(): Boolean = true
  }

  data object Cancelled : DownloadResult() {
    override fun isSuccessful(): Boolean = false
  }

  data class Failed(
    override val error: String,
    val code: Int? = null,
    private val hasHeaders: Boolean = false,
    private val lastModified: String? = null,
    private val eTag: String? = null,
  ) : DownloadResult(), Error {
    override fun isSuccessful(): Boolean = false
  }
}
