/*
 * Decides whether an app manifest counts as an update for one product, combining a product code,
 * an optional quality minimum, an optional platform rank and a list of skipped builds. The filter
 * is changed in place through the update methods, and snapshot or applyTo copy its current state
 * into an AppFilter for storage.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppFilter
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.QualityFilter
import com.jetbrains.toolbox.serialization.Rank
import java.time.Instant
import java.time.LocalDate

class UpdateFilter(
  private var productCode: String,
  minimumVersion: QualityFilter?,
  targetPlatform: Rank?,
  skippedUpdates: List<String>,
) {

  /**
   * Copies the skipped list, so the two filters can skip builds independently.
   */
  constructor(other: UpdateFilter) : this(other.productCode, other.minimumVersion, other.targetPlatform, other.skippedUpdates.toMutableList())

  private val skippedUpdates : MutableList<String> = ArrayList(skippedUpdates)

  var minimumVersion : QualityFilter? = minimumVersion
    private set

  var targetPlatform : Rank? = targetPlatform
    private set

  private var useDate = false
  private var date : Instant = Instant.EPOCH

  fun snapshot() : AppFilter {
    // A missing minimum is stored as the default filter, and the skipped list is copied so later
    // skips don't change the snapshot.
    return AppFilter(productCode, minimumVersion ?: QualityFilter.defaultFilter(), targetPlatform, skippedUpdates.toMutableList())
  }

  fun applyTo(data: ChannelInfo) : ChannelInfo {
    return data.copy(filter = snapshot())
  }

  /**
   * The checks run in order and the first failure declines. A skipped build is tested last, so a
   * declined manifest never reports SKIPPED. For example, with a minimum level of 1, a channel of
   * level 2 is declined.
   */
  fun evaluate(item: AppManifest) : Decision {
    // The product matches either the manifest's own appId or one of its dependency names.
    if (productCode != item.appId && !item.dependencyNames.contains(productCode)) return Decision.DECLINED
    val quality = item.channel
    val date = if (useDate) item.releaseDate else null
    // The date cutoff applies only when useDate is set.
    if (date != null && date > LocalDate.from(this.date.atZone(ZoneProvider.zone))) return Decision.DECLINED
    if (minimumVersion != null && minimumVersion!!.level < quality.level) return Decision.DECLINED
    if (targetPlatform != null && targetPlatform!!.order != item.majorVersion.order) return Decision.DECLINED
    val released = item.releaseInstant
    if (released != null && released < Instant.now()) return Decision.DECLINED
    if (skippedUpdates.contains(item.build)) return Decision.SKIPPED
    return Decision.ACCEPTED
  }

  fun updateMinimumVersion(quality: QualityFilter) {
    minimumVersion = quality
  }

  fun skipUpdate(build: String) {
    skippedUpdates.add(build)
  }

  // Sets the platform when none is chosen, clears it otherwise
  fun toggleTargetPlatform(version: Rank) {
    targetPlatform = if (targetPlatform == null) version else null
  }

  companion object {
    val factory = UpdateFilterFactory()
  }
}
