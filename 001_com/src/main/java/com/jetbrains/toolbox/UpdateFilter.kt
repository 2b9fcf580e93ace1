/*
 * Decides whether an AppDescriptor is an acceptable update for one target id and holds the mutable
 * filter settings. evaluate first matches the target by id or link names. It then applies the
 * optional release-date cutoff, the minimum order, the exact architecture order, the timestamp
 * check and the skipped-build list, in that order, returning at the first check that decides.
 * updateMinimumOs, toggleTargetArch and addSkippedBuild change the settings, and toSettings or
 * applyTo export them as UpdateFilterSettings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ChannelOrder
import com.jetbrains.toolbox.serialization.InstallConfig
import com.jetbrains.toolbox.serialization.ProductInfo3
import com.jetbrains.toolbox.serialization.UpdateFilterSettings
import java.time.Instant
import java.time.LocalDate

class UpdateFilter(
  private var targetId: String, minimumOs: ProductInfo3?, targetArch: ChannelOrder?,skippedUpdates: List<String>,) {

  var minimumOs: ProductInfo3? = minimumOs
    private set

  var targetArch: ChannelOrder? = targetArch
    private set

  /**
   * A mutable copy, so addSkippedBuild never changes the caller's list.
   */
  private val skippedBuilds = skippedUpdates.toMutableList()
  /**
   * The release-date check in evaluate runs only while dateLimited is true. cutoff is then
   * compared as a local date.
   */
  private var dateLimited = false
  private var cutoff: Instant = Instant.EPOCH


  /**
   * Copies the settings into a new filter with its own skipped list. dateLimited and cutoff are
   * not carried over and start at their defaults.
   */
  constructor(other: UpdateFilter) : this(
    other.targetId,
    other.minimumOs,
    other.targetArch,
    other.skippedBuilds.toMutableList()
  )

  fun toSettings(): UpdateFilterSettings {
    // A null minimumOs is exported as ProductInfo3.Companion.empty, and the skipped list is
    // copied.
    return UpdateFilterSettings(targetId,  minimumOs ?: ProductInfo3.Companion.empty, targetArch, skippedBuilds.toMutableList())
  }


  fun applyTo(data: InstallConfig): InstallConfig {
    // Returns a copy of data with only appInfo replaced.
    return data.copy(appInfo = toSettings())
  }

    fun evaluate(item: AppDescriptor): FilterResult {
        if (this.targetId == item.id || item.linkNames.contains(this.targetId)) {
            val localBuildInfo = item.platformVersionInfo
            if (this.dateLimited) {
                val resolvedDate = item.releaseDate
                if (resolvedDate != null) {
                    // The cutoff instant becomes a date in ZoneHolder.zone. A release date after
                    // that day is declined, and the same day passes.
                    val requestDate = LocalDate.from(this.cutoff.atZone(ZoneHolder.zone))
                    if (resolvedDate > requestDate) {
                        return FilterResult.DECLINED
                    }
                }
            }
            val requiredBuild = this.minimumOs
            if (requiredBuild != null) {
                // Declines when the item's platformVersionInfo order exceeds the required order:
                // required 3 with item 5 is DECLINED, while 3 with 3 passes.
                if (requiredBuild.order < localBuildInfo.order) {
                    return FilterResult.DECLINED
                }
            }
            val targetBuildInfo = this.targetArch
            if (targetBuildInfo != null) {
                // Needs an exact match, so any different majorVersionInfo order is declined.
                if (targetBuildInfo.order != item.majorVersionInfo.order) {
                    return FilterResult.DECLINED
                }
            }
            val itemTimestamp = item.parsedTimestamp
            // A parsedTimestamp already in the past declines the item. A null timestamp skips this
            // check.
            if (itemTimestamp != null && itemTimestamp.isBefore(Instant.now())) {
                return FilterResult.DECLINED
            } else if (this.skippedBuilds.contains(item.build)) {
                return FilterResult.SKIPPED
            } else {
                return FilterResult.ACCEPTED


            }

        } else {
            return FilterResult.DECLINED


        }

    }

  fun updateMinimumOs(value: ProductInfo3){
    minimumOs = value
  }

  // Sets the target when none is set, otherwise clears it
  fun toggleTargetArch(version: ChannelOrder){
    if (targetArch == null) {
      targetArch = version
    } else {
      targetArch = null
    }
  }

  fun addSkippedBuild(build :String){
    // Duplicates are allowed. contains in evaluate treats one copy and several copies the same.
    skippedBuilds.add(build)
  }


  companion object
}
