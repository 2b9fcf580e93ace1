/*
 * Decides whether a ToolboxItem passes a per-product update filter, returning DECLINED, SKIPPED or
 * ACCEPTED. The filter holds a name, an optional version bound, an optional platform and a mutable
 * list of skipped build numbers. snapshot copies this state into a FilterRequest, and withSettings
 * uses that snapshot to derive new ChannelSettings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelOption
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FilterRequest
import com.jetbrains.toolbox.model.OrderedItem2
import com.jetbrains.toolbox.model.ToolboxItem
import java.time.Instant
import java.time.LocalDate

class UpdateFilter(
  name: String,
  minVersion: ChannelOption?,
  platform: OrderedItem2?,
  skippedUpdates: List<String>,
) {
  val snapshot: FilterRequest
    get() {
      // A missing bound becomes ChannelOption.empty(), and the skip list is copied so later
      // skipBuild calls leave an issued request unchanged.
      val mVer = this.minVersion ?: ChannelOption.empty()
      return FilterRequest(this.name, mVer, this.platform, skippedBuilds.toMutableList())
    }

  private var name = name
  private var minVersion: ChannelOption? = minVersion
  private var platform: OrderedItem2? = platform
  private val skippedBuilds = skippedUpdates.toMutableList()
  private var checkDate: Boolean = false
  private var referenceTime: Instant = Instant.EPOCH

  /**
   * Copies the skip list, so the new filter and the original can skip builds independently.
   */
  constructor(filter: UpdateFilter) : this(filter.name, filter.minVersion, filter.platform, filter.skippedBuilds.toMutableList())

  fun getMinVersion() = minVersion

  fun getPlatform() = platform

  fun withSettings(settings: ChannelSettings): ChannelSettings {
    return settings.copy(snapshot)
  }

  fun setMinVersion(minVersion: ChannelOption) {
    this.minVersion = minVersion
  }

  // Toggles the platform filter: sets it when unset, clears it otherwise.
  fun setPlatform(platform: OrderedItem2) {
    if (this.platform == null){
      this.platform = platform
    }else{
      this.platform = null
    }
  }

  fun evaluate(item: ToolboxItem): Decision {
    // The item matches on its own name or any alias, and every other check runs only after this
    // one passes.
    if (this.name != item.getName() && !item.getAliases().contains(this.name)) {
      return Decision.DECLINED
    }
    val itemVersion = item.getVersion()
    val date = if (this.checkDate) item.getReleaseDate() else null
    if (date != null && date > LocalDate.from(this.referenceTime.atZone(ZoneSource.zoneId()))) {
      return Decision.DECLINED
    }
    // Example: with a bound numbered 5, an item numbered 6 is declined and an item numbered 5
    // passes.
    if (this.minVersion != null && this.minVersion!!.getNumber() < itemVersion.getNumber()) {
      return Decision.DECLINED
    }
    if (this.platform != null && this.platform!!.getOrder() != item.getPlatform().getOrder()) {
      return Decision.DECLINED
    }
    // An item with a null expiry is never declined here.
    if (item.getExpiry()?.isBefore(Instant.now()) == true) {
      return Decision.DECLINED
    }
    // This check comes last, so a skipped build that fails any earlier test is reported as
    // DECLINED, not SKIPPED.
    if (this.skippedBuilds.contains(item.getBuild())) {
      return Decision.SKIPPED
    }
    return Decision.ACCEPTED
  }

  fun skipBuild(buildNumber: String) {
    // Duplicates are kept, and contains in evaluate matches either way.
    this.skippedBuilds.add(buildNumber)
  }

  companion object
}
