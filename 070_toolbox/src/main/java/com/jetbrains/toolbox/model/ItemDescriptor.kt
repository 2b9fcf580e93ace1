/*
 * Defines the stored record for one feed item: its product, display and full paths, purchase link,
 * settings, channel, update entries and the items it can open. The companion's write method sends
 * every property to the output object in constructor order. Each call carries the property's fixed
 * index and, for object values, a named serializer. Only the two properties that have defaults can
 * be left out of the output.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.HA
import c.b.d.Hl
import c.b.d.In

/**
 * visible (default true) and priceInfo (default null) are the only properties with defaults. Every
 * other value must be given when the object is built.
 */
@Gs
data class ItemDescriptor(val feedItemId: String,
                     @Gr("feed_item") val feedItem: ProductDescriptor2,
                     val visible: Boolean = true,
                     val priceInfo: ProgressItem? = null,
                     @Gr("display_path") val displayPath: String,
                     @Gr("full_path") val fullPath: String,
                     val pathFlag: Boolean,
                     val secondPathFlag: Boolean,
                     @Gr("buy_url") val buyUrl: String,
                     @Gr("settings_model") val settingsModel: ProductSettings,
                     val settingsFlag: Boolean,
                     val secondSettingsFlag: Boolean,
                     val thirdSettingsFlag: Boolean,
                     val updateInfo: ToolDescriptor?,
                     @Gr("channel") val channel: String,
                     val channelInfo: PlatformInfo,
                     @Gr("instant_rollback") val instantRollback: FeedEntry?,
                     @Gr("default_update") val defaultUpdate: FeedEntry?,
                     @Gr("skipped_update") val skippedUpdate: FeedEntry?,
                     val openItemsSource: PluginDescriptor?,
                     @Gr("skipped_after_last_update") val skippedAfterLastUpdate: List<KeyValuePair>,
                     val itemState: ReleaseInfo,
                     @Gr("default_open_item") val defaultOpenItem: FeedEntry2?,
                     @Gr("open_items") val openItems: List<FeedEntry2>,
                     @Gr("custom_open_items") val customOpenItems: Map<String, FeedEntry2>) {

  companion object {
    // Writes every property in order; properties with defaults are only written
    // when they differ from the default or the encoder asks for defaults.
    @JvmStatic
    fun write(self: ItemDescriptor, output: Hd, serialDesc: GD) {
      // Each index matches the property's position in the constructor, from 0 for feedItemId to 24
      // for customOpenItems.
      output.a(serialDesc, 0, self.feedItemId)
      output.a(serialDesc, 1, ItemInfoSerializer, self.feedItem)
      // visible is skipped only when it is true and output.a(serialDesc, 2) returns false, so
      // visible = false always reaches the next line.
      if (!self.visible || output.a(serialDesc, 2)) {
        output.a(serialDesc, 2, self.visible)
      }
      // priceInfo is skipped only when it is null and the index 3 check returns false; a non-null
      // value is always written.
      if (self.priceInfo != null || output.a(serialDesc, 3)) {
        output.b(serialDesc, 3, ProgressItemSerializer, self.priceInfo)
      }
      output.a(serialDesc, 4, self.displayPath)
      output.a(serialDesc, 5, self.fullPath)
      output.a(serialDesc, 6, self.pathFlag)
      output.a(serialDesc, 7, self.secondPathFlag)
      output.a(serialDesc, 8, self.buyUrl)
      output.a(serialDesc, 9, ProductSettingsSerializer, self.settingsModel)
      output.a(serialDesc, 10, self.settingsFlag)
      output.a(serialDesc, 11, self.secondSettingsFlag)
      output.a(serialDesc, 12, self.thirdSettingsFlag)
      // Every nullable property (3, 13, 16 to 19, 22) goes through output.b, and every non-null
      // property goes through output.a.
      output.b(serialDesc, 13, SettingsSerializer, self.updateInfo)
      output.a(serialDesc, 14, self.channel)
      output.a(serialDesc, 15, PlatformInfoSerializer, self.channelInfo)
      // All three update entries, at indices 16 to 18, share FeedEntrySerializer.
      output.b(serialDesc, 16, FeedEntrySerializer, self.instantRollback)
      output.b(serialDesc, 17, FeedEntrySerializer, self.defaultUpdate)
      output.b(serialDesc, 18, FeedEntrySerializer, self.skippedUpdate)
      output.b(serialDesc, 19, ConfigSerializer, self.openItemsSource)
      // Both list properties, here and at index 23, pass their element serializer wrapped in Hl
      // rather than passing it directly.
      output.a(serialDesc, 20, Hl(KeyValuePairSerializer), self.skippedAfterLastUpdate)
      output.a(serialDesc, 21, EnvelopeSerializer, self.itemState)
      output.b(serialDesc, 22, FeedEntrySerializer2, self.defaultOpenItem)
      output.a(serialDesc, 23, Hl(FeedEntrySerializer2), self.openItems)
      // defaultOpenItem, openItems and customOpenItems all use FeedEntrySerializer2, matching
      // their FeedEntry2 values.
      output.a(serialDesc, 24, HA(In.b, FeedEntrySerializer2), self.customOpenItems)
    }
  }
}
