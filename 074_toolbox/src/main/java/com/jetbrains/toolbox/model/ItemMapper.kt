/*
 * Builds an ItemInfo from a FeedItem, passing most accessors through unchanged in constructor
 * order.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlDecoder
import com.jetbrains.toolbox.l10nMaybe

class ItemMapper private constructor() {
    /**
     * Label and summary go through l10nMaybe with their keys, the icon data URL through
     * DataUrlDecoder.instance.cacheDataUrl, and itemSource through ItemConverter.toItem.
     */
    fun convert(item: FeedItem): ItemInfo =
        ItemInfo(item.id(), item.name(), item.properties(),
            l10nMaybe(item.label(), item.labelKey()), item.rank(), item.kind(), item.link(),
            DataUrlDecoder.instance.cacheDataUrl(item.iconDataUrl()), l10nMaybe(item.summary(), item.summaryKey()),
            item.vendor(), item.options(), item.build(), ItemConverter.toItem(item.itemSource()),
            item.releaseNote(), item.extras(), item.description(), item.iconFileName(), item.itemVersion(), item.packageInfo()
        )
}
