/*
 * Maps a FeedItem to a ProductInfo, copying fields positionally and passing only the icon URL
 * through DataUrlCache.instance.decodeAndCache.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.DataUrlCache
import kotlin.jvm.internal.DefaultConstructorMarker

class ItemConverter private constructor() {

  constructor(marker: DefaultConstructorMarker?) : this()

  fun toItemData(item: FeedItem): ProductInfo {
    // Arguments bind by position, so their order must follow the ProductInfo constructor's
    // parameter order, not the field names.
    return ProductInfo(
      item.appId,
      item.displayName,
      item.source2,
      item.category,
      item.orderValue,
      item.releaseTimestamp,
      item.vendor,
      DataUrlCache.instance.decodeAndCache(item.iconUrl),
      item.homeUrl,
      item.version,
      item.majorVersion,
      item.build,
      item.channel,
      item.whatsNew,
      item.releaseInfo,
      item.licenseAgreement,
      item.packageInfo,
      item.intellijPlatform,
      item.extra
    )
  }
}
