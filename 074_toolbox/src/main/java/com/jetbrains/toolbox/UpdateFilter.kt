package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.BuildVersion
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.FilterState
import com.jetbrains.toolbox.model.Options
import java.time.Instant
import java.time.LocalDate

/**
 * The UpdateFilter is responsible for accepting, skipping or declining update candidates.
 */
class UpdateFilter(
  var productName: String,
  minBuild: BuildVersion?,
  platform: Options?,
  skippedUpdates: List<String>,
) {
  constructor(other: UpdateFilter) : this(
    productName = other.productName,
    minBuild = other.minBuild,
    platform = other.platform,
    skippedUpdates = other.skippedUpdates.toMutableList(),
  )

  var minBuild: BuildVersion? = minBuild
    private set

  var platform: Options? = platform
    private set

  private val skippedUpdates: MutableList<String> = skippedUpdates.toMutableList()

  private var useReleaseDate: Boolean = false
  private var timestamp: Instant = Instant.EPOCH

  fun toSnapshot(): FilterState {
    return FilterState(
      productName = productName,
      minBuild = minBuild ?: BuildVersion.empty(),
      platform = platform,
      skippedUpdates = skippedUpdates.toMutableList(),
    )
  }

  fun applyTo(data: ChannelSettings): ChannelSettings {
    return data.copy(
      filter = this.toSnapshot(),
    )
  }

  /**
   * Evaluates the given update candidate against the filter criteria to determine
   * if it should be accepted, skipped, or declined.
   *
   * @param item the update candidate to evaluate
   * @return the decision whether to accept, skip, or decline the candidate
   */
  fun evaluate(item: FeedItem): UpdateDecision {
    val relDate: LocalDate? = if (useReleaseDate) item.releaseDate else null
    val minVb = item.minBuild

    return when {
      // Decline items that belong to another product
      this.productName != item.type && !item.tags.contains(this.productName) -> UpdateDecision.DECLINED

      // Decline items released after the filter's timestamp
      relDate != null && relDate > LocalDate.from(timestamp.atZone(zoneId())) -> UpdateDecision.DECLINED

      // Reject if the feed item requires a higher build than this filter's minimum build
      this.minBuild != null && this.minBuild!!.number < minVb.number ->
        UpdateDecision.DECLINED

      // Reject if platform is specified but doesn't match the feed item's platform
      this.platform != null && this.platform!!.code != item.platform.code ->
        UpdateDecision.DECLINED

      // Reject if the feed item has already expired
      item.expiresAt?.let { it < Instant.now() } == true -> UpdateDecision.DECLINED

      // Feed items which have previously been skipped are reported as skipped
      this.skippedUpdates.contains(item.buildId) -> UpdateDecision.SKIPPED

      else -> UpdateDecision.ACCEPTED
    }
  }

  fun setMinBuild(minBuild: BuildVersion) {
    this.minBuild = minBuild
  }

  // Toggles the platform: sets it when unset, clears it otherwise
  fun setPlatform(version: Options) {
    if (this.platform == null) {
      this.platform = version
    } else {
      this.platform = null
    }
  }

  fun skipUpdate(build: String) {
    this.skippedUpdates.add(build)
  }

  companion object
}
