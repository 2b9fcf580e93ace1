/*
 * Builds a ProductDescriptor2 from a ChannelState by passing its getters by position into the
 * constructor. Description and home URL go through l10nMaybe with their i18n variants, the icon
 * URL is cached through DataUrlCache, and requirements are converted by RequirementsMapper.
 * PARAM_NAME is produced once, when the object initializes, by toXorChars followed by unscramble.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.DataUrlCache
import com.jetbrains.toolbox.l10nMaybe

object ItemInfoMapper {
  private val PARAM_NAME: String = unscramble(38, toXorChars(""))

  fun toItemInfo(item: ChannelState): ProductDescriptor2 {
    return ProductDescriptor2(
        item.getIdField(),
        item.getNameField(),
        item.getParent(),
        l10nMaybe(item.getDescriptionText(), item.getDescriptionI18n()),
        item.getOrderValue(),
        item.getDateTime(),
        item.getDisplayName(),
        DataUrlCache.cacheDataUrl(item.getIconUrl()),
        l10nMaybe(item.getHomeUrl(), item.getHomeUrlI18n()),
        item.getVersion(),
        item.getMajorVersion(),
        item.getBuild(),
        RequirementsMapper.toRequirements(item.getRequirements()),
        item.getWhatsNew(),
        item.getReleaseInfo(),
        item.getLicenseAgreement(),
        item.getPackaging(),
        item.getIntellijPlatform(),
        item.getMarketing(),
    )
  }

  private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x29).toChar()
    }
    return chars
  }

  private fun unscramble(digest: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val j = i % 7
      val mask = when (j) {
        0 -> 38
        1 -> 26
        2 -> 107
        3 -> 100
        4 -> 91
        5 -> 54
        6 -> 41
        else -> 41
      }
      // The key is digest xor a mask picked by index mod 7; with digest 38, index 0 uses mask 38,
      // and 38 xor 38 = 0 leaves that character unchanged.
      chars[i] = (chars[i].code xor (digest xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
