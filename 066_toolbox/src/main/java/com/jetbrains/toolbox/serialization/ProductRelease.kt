/*
 * Holds one product release entry as a data class and writes it out field by field through the
 * companion's write method. Each property goes to the output under a fixed index from 0 to 24 that
 * follows the constructor order, so adding or reordering a property means renumbering the write
 * calls with it. Nullable properties go through the b call and non-null ones through a. Only
 * enabled and checksum are written conditionally.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Hy
import c.b.d.Il

/**
 * Serializable product entry.
 * Only [enabled] (default `true`) and [checksum] (default `null`) may be missing when decoding.
 */
@Gq
data class ProductRelease(
  val name: String,
  @Gp("feed_item")
  val feedItem: ReleaseInfo,
  val enabled: Boolean = true,
  val checksum: ItemIcon? = null,
  @Gp("display_path")
  val displayPath: String,
  @Gp("full_path")
  val fullPath: String,
  val hidden: Boolean,
  val pinned: Boolean,
  @Gp("buy_url")
  val buyUrl: String,
  @Gp("settings_model")
  val settingsModel: ItemModel,
  val beta: Boolean,
  val forced: Boolean,
  val silent: Boolean,
  val rollout: ItemInfo?,
  @Gp("channel")
  val channel: String,
  val platform: StatusWrapper,
  @Gp("instant_rollback")
  val instantRollback: FeedItemRef?,
  @Gp("default_update")
  val defaultUpdate: FeedItemRef?,
  @Gp("skipped_update")
  val skippedUpdate: FeedItemRef?,
  val track: Defaults2?,
  @Gp("skipped_after_last_update")
  val skippedAfterLastUpdate: List<LoginCredentials>,
  val metadata: Metadata,
  @Gp("default_open_item")
  val defaultOpenItem: FeedEntry?,
  @Gp("open_items")
  val openItems: List<FeedEntry>,
  @Gp("custom_open_items")
  val customOpenItems: Map<String, FeedEntry>
) {
  companion object {
    /**
     * Writes all fields; [enabled] and [checksum] are skipped while they hold their defaults,
     * unless the output asks for defaults to be encoded.
     */
    @JvmStatic fun write(self: ProductRelease, output: Hb, serialDesc: GB) {
      // The index passed with each value must match that property's position in serialDesc.
      output.a(serialDesc, 0, self.name)
      output.a(serialDesc, 1, ItemSerializer3, self.feedItem)

      // enabled is skipped only when it is true and the check on index 2 returns false; for
      // example, enabled = true is then omitted and decoding restores the default true, while
      // enabled = false is always written.
      if (!self.enabled || output.a(serialDesc, 2)) {
        output.a(serialDesc, 2, self.enabled)
      }
      // A null checksum is omitted unless the check on index 3 returns true, and decoding then
      // falls back to null.
      if ((self.checksum != null) || output.a(serialDesc, 3)) {
        output.b(serialDesc, 3, SignatureSerializer, self.checksum)
      }
      output.a(serialDesc, 4, self.displayPath)
      output.a(serialDesc, 5, self.fullPath)
      output.a(serialDesc, 6, self.hidden)
      output.a(serialDesc, 7, self.pinned)
      output.a(serialDesc, 8, self.buyUrl)
      output.a(serialDesc, 9, PayloadSerializer2, self.settingsModel)
      output.a(serialDesc, 10, self.beta)
      output.a(serialDesc, 11, self.forced)
      output.a(serialDesc, 12, self.silent)
      output.b(serialDesc, 13, DockLayoutSerializer, self.rollout)
      output.a(serialDesc, 14, self.channel)
      output.a(serialDesc, 15, PlatformSerializer, self.platform)
      // The three FeedItemRef? fields at indices 16 to 18 share one serializer.
      output.b(serialDesc, 16, RecentProjectSerializer, self.instantRollback)
      output.b(serialDesc, 17, RecentProjectSerializer, self.defaultUpdate)
      output.b(serialDesc, 18, RecentProjectSerializer, self.skippedUpdate)
      output.b(serialDesc, 19, ApplicationInfoSerializer, self.track)
      // The list element serializer is wrapped by Hj here and at index 23, and the map at index 24
      // by Hy with Il.b, instead of being passed directly.
      output.a(serialDesc, 20, Hj(LoginCredentialsSerializer), self.skippedAfterLastUpdate)
      output.a(serialDesc, 21, MetadataSerializer, self.metadata)
      output.b(serialDesc, 22, OpenItemSerializer, self.defaultOpenItem)
      output.a(serialDesc, 23, Hj(OpenItemSerializer), self.openItems)
      output.a(serialDesc, 24, Hy(Il.b, OpenItemSerializer), self.customOpenItems)
    }
  }
}
