/*
 * Decides whether an update item applies to one product under an optional channel limit, an
 * optional exact build-version choice and a list of skipped build numbers. evaluate runs its
 * checks in a fixed order and returns DECLINED at the first failure. It returns SKIPPED when only
 * the skipped list matches, and otherwise ACCEPTED. toSnapshot and applyTo turn the current state
 * into UpdateSettings, while the change, toggle and add methods mutate it in place.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.ChannelPriority
import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.ItemInfo
import com.jetbrains.toolbox.serialization.UpdateSettings
import java.time.Instant
import java.time.LocalDate

class UpdateFilter {
    private val productCode: String
    var channel: AppSettings? = null
        private set
    var buildVersion: ChannelPriority? = null
        private set
    /**
     * This list belongs to the filter: each constructor copies the incoming list, so adding
     * skipped builds never touches the caller's list.
     */
    private val skippedUpdates: MutableList<String>
    // never switched on, so the release date check below does not apply
    private val useReleaseDate: Boolean
    private var cutoffTime: Instant

    constructor(
        productCode: String,
        channel: AppSettings?,
        buildVersion: ChannelPriority?,
        skippedUpdates: List<String>
    ) {
        this.productCode = productCode
        this.channel = channel
        this.buildVersion = buildVersion
        this.skippedUpdates = skippedUpdates.toMutableList()
        this.useReleaseDate = false
        this.cutoffTime = Instant.EPOCH
    }

    /**
     * The skipped list is copied, so the two filters add builds independently, while the channel
     * and build-version references are shared.
     */
    constructor(updateFilter: UpdateFilter) : this(
        updateFilter.productCode,
        updateFilter.channel,
        updateFilter.buildVersion,
        updateFilter.skippedUpdates.toMutableList()
    )

    fun toSnapshot(): UpdateSettings {
        val productCode = this.productCode
        val defaultAppSettings = this.channel
        // A null channel becomes the default channel only in the snapshot; the field itself stays
        // null and keeps evaluate from checking priority.
        val effectiveChannel = defaultAppSettings ?: AppSettings.defaultChannel()
        return UpdateSettings(productCode,  effectiveChannel,  buildVersion, skippedUpdates.toMutableList())
    }

    fun applyTo(outdatedItem: ItemInfo): ItemInfo {
        return outdatedItem.copy(toSnapshot())
    }

    fun evaluate(updateItem: Defaults2): FilterResult {
        if (productCode != updateItem.productCode) {
            if (!updateItem.alternativeProductCodes.contains(productCode)) {
                return FilterResult.DECLINED
            }
        }
        val itemChannel = updateItem.channel
        val releaseDate = if (useReleaseDate) updateItem.releaseDate else null
        if (releaseDate != null) {
            if (releaseDate.compareTo(LocalDate.from(cutoffTime.atZone(TimeZones.defaultZone()))) > 0) {
                return FilterResult.DECLINED
            }
        }
        val filterChannel = channel
        if (filterChannel != null) {
            // The item is declined when its priority is larger than the filter's, for example
            // filter 2 and item 3; equal priorities pass.
            if (filterChannel.priority < itemChannel.priority) {
                return FilterResult.DECLINED
            }
        }
        val filterBuild = buildVersion
        if (filterBuild != null) {
            if (filterBuild.order != updateItem.buildVersion.order) {
                return FilterResult.DECLINED
            }
        }
        val expirationTime = updateItem.expirationTime
        if (expirationTime != null) {
            // Only an expiration strictly before now declines the item; items without one are not
            // declined here.
            if (expirationTime.compareTo(Instant.now()) < 0) {
                return FilterResult.DECLINED
            }
        }
        return if (skippedUpdates.contains(updateItem.buildNumber)) FilterResult.SKIPPED else FilterResult.ACCEPTED
    }

    fun changeChannel(channelValue: AppSettings) {
        channel = channelValue
    }

    // sets the build version when none is set, otherwise clears it
    fun toggleBuildVersion(buildVersionValue: ChannelPriority) {
        // When a version is already set, the argument is ignored, even if it differs from the
        // current one.
        buildVersion = if (buildVersion == null) buildVersionValue else null
    }

    fun addSkippedBuild(build: String) {
        skippedUpdates.add(build)
    }

    companion object {
        @JvmField
        val factory = UpdateFilterFactory()
    }
}
