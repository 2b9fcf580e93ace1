/*
 * Represents one feed version of a tool, serialized with an interned name and a data-URI icon, and
 * ordered by its largest build number, with its order value breaking ties.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import kotlin.comparisons.compareValuesBy
import kotlinx.serialization.Serializable

/**
 * A version with no builds yields a null key, which compareValuesBy ranks below any build number.
 * When the largest build numbers match, order 1 sorts before order 2.
 */
@Serializable
data class ToolVersion(
  @Serializable(with = InterningStringSerializer::class)
  val name: String,
  private val order: Int,
  val quality: ApplicationQuality,
  val majorVersion: ApplicationMajorVersion,
  @Serializable(with = DataUriSerializer::class)
  val icon: DataUri?,
  val whatsNew: WhatsNew? = null,
  val licensing: RemoteFeedItemLicensing? = null,
  val builds: List<Build>,
) : Comparable<ToolVersion> {
  // Highest build number first, then the declared order as a tie-breaker
  override fun compareTo(
    other: ToolVersion,
  ): Int =
    compareValuesBy(
      this,
      other,
      { it.builds.maxByOrNull { build -> build.number }?.number },
      ToolVersion::order,
    )
}
