package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ChannelInfo

/**
 * Builds UpdateFilter instances from a manifest, an installed item, or saved channel data.
 */
class UpdateFilterFactory {

  fun create(item: AppManifest): UpdateFilter {
    // A new filter starts from the manifest's channel, with no platform and no skipped builds.
    return UpdateFilter(item.appId, item.channel, null, emptyList())
  }

  fun create(item: InstalledItem): UpdateFilter {
    return create(item.settings)
  }

  fun create(json: ChannelInfo?) : UpdateFilter {
    // Saved data without an application type can't name a product, so it throws
    // IllegalStateException.
    if (json != null && !json.filter.applicationType.isNullOrEmpty()) {
      return UpdateFilter(json.filter.applicationType ?: "", json.filter.qualityFilter, json.filter.versionFilter, json.filter.skippedFilter)
    }
    throw IllegalStateException(strings[1])
  }

  companion object { private val strings = decrypt(object {}.javaClass, 3) }
}
