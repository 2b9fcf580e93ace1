/*
 * Builds a ProductDescriptor from a ToolboxItem by passing each accessor's value through in order,
 * first resolving the version and changelog text with l10nMaybe, the icon path with DataUrlCache
 * and the platform with Platform3.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.l10nMaybe
import kotlin.jvm.internal.DefaultConstructorMarker

class ItemMapper private constructor() {

  constructor(marker: DefaultConstructorMarker?) : this()

  /**
   * Every argument is positional, so this order must match ProductDescriptor's constructor
   * parameters exactly.
   */
  fun map(item: ToolboxItem): ProductDescriptor {
    return with(item) {
      ProductDescriptor(
        id(),
        name(),
        channel(),
        l10nMaybe(versionKey(), versionDefault()),
        orderValue(),
        iconUrl(),
        homeUrl(),
        DataUrlCache.cache(iconPath()),
        l10nMaybe(changelogKey(), changelogDefault()),
        release(),
        extras(),
        stringTable(),
        Platform3.convert(platform()),
        updateInfo(),
        screenshot(),
        htmlContent(),
        installRequest(),
        icon(),
        ownership()
      )
    }
  }
}
