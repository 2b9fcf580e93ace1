/*
 * Builds a ProductInfo2 from an AppDescriptor in one expression: most fields are copied across in
 * constructor order, the raw/i18n pairs for description and home URL are combined through
 * l10nMaybe, the icon URL is parsed by DataUrlCache, and the platform version info is converted by
 * ItemInfoMapper.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.l10nMaybe

public class ItemMapper2 private constructor() {
  public fun toItem(item: AppDescriptor): ProductInfo2 = ProductInfo2(item.id, item.name2,
      item.vendorInfo, l10nMaybe(item.descriptionRaw, item.descriptionI18n), item.orderValue,
      item.timestamp, item.docsUrl, DataUrlCache.Companion.parseDataUrl(item.iconUrl),
      l10nMaybe(item.homeUrl, item.homeUrlI18n), item.version, item.majorVersionInfo, item.build,
      ItemInfoMapper.toItemInfo(item.platformVersionInfo), item.whatsNew, item.releaseInfo,
      item.licenseAgreement, item.artifact, item.intellijPlatform, item.sdk)

  public companion object {
    // Decoded once, with key 88, when the companion is initialised.
    private val itemParamName: String = decodeString(88, xorChars(""))

    // Each char is XORed with the key XORed with a value picked by its position modulo 7, so
    // position 8 uses 60.
    private fun decodeString(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        cs[i] = (cs[i].code xor (key xor when (i % 7) {
          0 -> 1
          1 -> 40
          2 -> 55
          3 -> 103
          4 -> 101
          5 -> 34
          else -> 24
        })).toChar()
      }
      return (String(cs)).intern()
    }

    // Only a char array shorter than two has its first char XORed with 24.
    private fun xorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if ((cs.size < 2)) {
        cs[0] = (cs[0].code xor 24).toChar()
      }
      return cs
    }
  }
}
