/*
 * Builds an ItemData from a RawItem, copying most fields across directly, picking the image and
 * md5 values through l10nMaybe, and resolving the product and item kinds through ProductKind and
 * ItemKindMapper.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.ProductKind
import com.jetbrains.toolbox.l10nMaybe

class ItemMapper {
  companion object {
    fun toItem(item: RawItem): ItemData =
       ItemData(item.code, item.description, item.wcLink, l10nMaybe(item.image, item.imageL10n), item.created, item.author, item.version, ProductKind.resolve(item.productKind), l10nMaybe(item.md5, item.md5L10n), item.documentUrl, item.price, item.uuid, ItemKindMapper.toLocalized(item.itemKind), item.changelog, item.store, item.stats, item.orbitInfo, item.plugins, item.keywords);
  }
}
