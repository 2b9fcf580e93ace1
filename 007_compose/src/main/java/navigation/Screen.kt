/*
 * Defines the app's navigation destinations as a sealed hierarchy. Each destination supplies an id
 * string and a composable title. A private helper turns masked character data into the string
 * tables those destinations read. Fixed destinations are objects, while destinations that carry
 * data (tool ids, feed items, update info or a message) are classes whose id appends that data to
 * a table entry. Each table is built once, when its object or companion object is first
 * initialised, by chaining segment calls and ending with build; screens then read its entries by
 * position.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.i18n.tra
import compose.views.settings.Fields

/**
 * canGoBack defaults to true; only EndUserAgreement and ModalAction pass false.
 */
sealed class Screen(
  val canGoBack: Boolean = true
) {
  /**
   * Data-carrying screens build this from their constructor values, so two instances created with
   * equal values report equal ids.
   */
  abstract val id: String

  /**
   * The getter is composable, so title can only be read from composable code; several overrides
   * read LocalI18n.current to translate a table entry.
   */
  abstract val title: String
    @Composable get

  object Main: Screen() {
    /**
     * The table is built once, when the object is first initialised; index 0 feeds the title and
     * index 1 the id.
     */
    private val strings = StringTable(0x73, intArrayOf(112, 101, 3, 102, 97, 114, 115))
      .segment("", 4, 102)
      .build()

    override val id: String
      get() = strings[1]

    override val title: String
      @Composable get() = strings[0]
  }

  class Settings(val scrollToField: Fields? = null): Screen() {
    override val id: String
      get() = strings[1]

    override val title: String
      @Composable get() = strings[0]

    companion object {
      /**
       * Kept in the companion object so the table is decoded once and shared by every Settings
       * instance, not rebuilt per screen.
       */
      private val strings = StringTable(0x6c, intArrayOf(51, 60, 32, 44, 120, 37, 108))
        .segment("", 11, 36)
        .build()
    }
  }

  class TestWhatsNew: Screen() {
    override val id: String
      get() = strings[1]

    override val title: String
      /**
       * The entry is passed through the current localisation's tr, whereas Main and Settings
       * return their entry unchanged.
       */
      @Composable get() = LocalI18n.current.tr(strings[0])

    companion object {
      private val strings = StringTable(0x46, intArrayOf(28, 72, 75, 6, 101, 117, 70))
        .segment("", 19, 41)
        .segment("", 43, 6)
        .build()
    }
  }

  class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel, val installedViaLink: Boolean = false): Screen() {
    override val id: String
      get() = idAndChannel.applicationId + "" + idAndChannel.channelId

    override val title: String
      @Composable get() {
        // collectAsState subscribes to the manager's state, so this title recomposes when the tool
        // lists change.
        val tool by LocalApplicationManager.current.state.collectAsState()
        // Tools installed via a link are looked up in the auto list, all others in the local list.
        val tools = if (installedViaLink) { tool.auto } else { tool.local }
        return derivedStateOf {
          // A tool matches only when both applicationId and channelId are equal; with no match the
          // title falls back to an empty string instead of null.
          tools.find { it.applicationId == idAndChannel.applicationId && it.channelId == idAndChannel.channelId }?.name ?: ""
        }.value
      }

  }

  class AvailableTool(val applicationId: String, val name: String): Screen() {
    /**
     * Example: applicationId "a1" and name "Foo" give the table entry at index 1 followed by "a1
     * Foo".
     */
    override val id: String
      get() = "${strings[1]}$applicationId $name"

    override val title: String
      @Composable get() = name

    companion object {
      private val strings = StringTable(0x59, intArrayOf(84, 33, 52, 71, 42, 1, 89))
        .segment("", 13, 28)
        .build()
    }

  }

  class ToolVersions(val applicationId: String, val name: String): Screen() {
    override val id: String
      get() = "${strings[1]}$applicationId $name"

    override val title: String
      /**
       * tra receives entry 2 together with a pair that maps entry 5 to the tool name.
       */
      @Composable get() = LocalI18n.current.tra(strings[2], strings[5] to name)

    companion object {
      private val strings = StringTable(0x32, intArrayOf(91, 75, 123, 55, 53, 51, 50))
        .segment("", 13, 103)
        .segment("", 28, 107)
        .build()
    }

  }

  object ThirdParty: Screen() {
    private val strings = StringTable(0x62, intArrayOf(53, 115, 42, 123, 80, 65, 98))
      .segment("", 25, 38)
      .segment("", 49, 57)
      .build()

    override val id: String
      get() = strings[0]

    override val title: String
      @Composable get() = LocalI18n.current.tr(strings[3])
  }

  object KitchenSink: Screen() {
    private val strings = StringTable(0x7a, intArrayOf(64, 66, 54, 82, 108, 15, 122))
      .segment("", 12, 50)
      .build()

    override val id: String
      get() = strings[1]

    override val title: String
      @Composable get() = strings[0]

  }

  /**
   * Constructed with canGoBack set to false.
   */
  object EndUserAgreement: Screen(false) {
    private val strings = StringTable(0x6a, intArrayOf(103, 117, 15, 37, 7, 49, 106))
      .segment("", 24, 6)
      .build()

    override val id: String
      get() = strings[0]

    override val title: String
      @Composable get() = strings[1]
  }

  class LicenseAgreement(val toolAndItem: ToolAndItem): Screen() {
    /**
     * The id ends with the item's presentableFullNameAndVersionAndBuild text, so each distinct
     * text yields a distinct id.
     */
    override val id: String
      get() = "${strings[1]}${toolAndItem.item.presentableFullNameAndVersionAndBuild}"

    override val title: String
      @Composable get() = LocalI18n.current.tr(strings[0])

    companion object {
      private val strings = StringTable(0x37, intArrayOf(83, 28, 54, 37, 24, 117, 55))
        .segment("", 17, 104)
        .segment("", 11, 109)
        .build()
    }
  }

  class ProposeInstall(val feedItem: RemoteFeedItem): Screen() {
    override val id: String
      get() = "${strings[0]}${feedItem.presentableFullNameAndVersionAndBuild}"

    override val title: String
      @Composable get() = LocalI18n.current.tr(strings[3])

    companion object {
      private val strings = StringTable(9, intArrayOf(26, 85, 116, 92, 72, 13, 9))
        .segment("", 8, 28)
        .segment("", 7, 10)
        .build()
    }

  }

  class ProposeEnterpriseConfig(val machineConfig: ToolboxEnterpriseMachineConfigSuggestion): Screen() {
    override val id: String
      get() = "${strings[2]}${machineConfig.config.companyName}"

    override val title: String
      @Composable get() = LocalI18n.current.tr(strings[0])

    companion object {
      private val strings = StringTable(0x25, intArrayOf(78, 50, 8, 45, 102, 55, 37))
        .segment("", 31, 120)
        .segment("", 13, 106)
        .build()
    }
  }

  class WhatsNewInInstalledTool(val toolVersion: ApplicationManagerModelRemoteFeedItem, val applicationIdAndChannel: ApplicationIdAndChannel, val isDetected: Boolean = false, val installedViaLink: Boolean = false): Screen() {
    /**
     * Appending the build after nameAndVersion keeps ids apart for two versions that share
     * nameAndVersion but differ in build.
     */
    override val id: String
      get() = "${strings[0]}${toolVersion.nameAndVersion}${strings[3]}${toolVersion.build}"

    override val title: String
      @Composable get() = LocalI18n.current.tra(strings[5], strings[4] to toolVersion.nameAndVersion)

    companion object {
      private val strings = StringTable(0xc, intArrayOf(64, 73, 7, 45, 79, 7, 12))
        .segment("", 24, 13)
        .segment("", 25, 69)
        .build()
    }
  }

  class WhatsNewInAvailableTool(val toolVersion: ApplicationManagerModelRemoteFeedItem, val applicationId: String): Screen() {
    override val id: String
      get() = "${strings[0]}${toolVersion.nameAndVersion}${strings[3]}${toolVersion.build}"

    override val title: String
      @Composable get() = LocalI18n.current.tra(strings[5], strings[6] to toolVersion.nameAndVersion)

    companion object {
      private val strings = StringTable(0x1a, intArrayOf(116, 107, 71, 97, 117, 53, 26))
        .segment("", 24, 76)
        .segment("", 25, 117)
        .build()
    }
  }

  class WhatsNewInApp(val updateInfo: UpdateInfo): Screen() {
    override val id: String
      get() = "${strings[1]}${updateInfo.nameAndVersion}"

    override val title: String
      @Composable get() = LocalI18n.current.tra(strings[3], strings[4] to updateInfo.nameAndVersion)

    companion object {
      private val strings = StringTable(8, intArrayOf(15, 124, 79, 108, 39, 39, 8))
        .segment("", 28, 15)
        .segment("", 25, 42)
        .build()
    }
  }

  class WhatsNewInCurrentApp(val currentFeedItem: RemoteFeedItem): Screen() {
    /**
     * Computed once at construction by joining name and version with a space; for example, name
     * "X" and version "2.0" give "X 2.0".
     */
    private val nameAndVersion = "${currentFeedItem.name} ${currentFeedItem.version}"

    override val id: String
      get() = "${strings[3]}$nameAndVersion"

    override val title: String
      @Composable get() = LocalI18n.current.tra(strings[1], strings[4] to nameAndVersion)

    companion object {
      private val strings = StringTable(0x1a, intArrayOf(127, 27, 25, 68, 81, 113, 26))
        .segment("", 28, 7)
        .segment("", 14, 26)
        .build()
    }
  }

  class LeftoverIDEDirectories: Screen() {
    override val id: String
      get() = strings[3]

    override val title: String
      @Composable get() = LocalI18n.current.tr(strings[1])

    companion object {
      private val strings = StringTable(0x4e, intArrayOf(6, 115, 64, 29, 103, 110, 78))
        .segment("", 44, 2)
        .segment("", 28, 28)
        .build()
    }
  }

  // modal screens
  class ModalAction(val message: String): Screen(false) {
    /**
     * The message doubles as the id, so two modals with the same message share an id.
     */
    override val id: String
      get() = message

    override val title: String
      /**
       * Modal screens return an empty title.
       */
      @Composable get() = ""
  }
}

/**
 * Decodes a table of masked strings. A blob holds consecutive chunks; every chunk after
 * the first is preceded by one character giving its length.
 */
private class StringTable(private val singleCharMask: Int, private val masks: IntArray) {
  /**
   * Collects decoded strings across every segment call in order, so the indexes screens use count
   * from the first chunk of the first segment.
   */
  private val entries = ArrayList<String>()

  /**
   * The first chunk starts at 0 with length firstLength. After each chunk, the next character's
   * code gives the following chunk's length, and the increment at the top of the loop skips that
   * length character. Example: firstLength 3 and blob "abc" + char(2) + "de" yield "abc", then
   * "de", and the index then equals the blob length 6.
   */
  fun segment(blob: String, firstLength: Int, seed: Int): StringTable {
    var length = firstLength
    var index = -1
    while (true) {
      index++
      entries.add(decode(seed, blob.substring(index, index + length)))
      index += length
      // The walk stops once the index lands on or past the end of the blob, so the last chunk must
      // end the blob.
      if (index >= blob.length) break
      length = blob[index].code
    }
    // Returns itself so segments can be chained before build.
    return this
  }

  /**
   * Copies the entries into a new array, so later segment calls do not change an array already
   * handed out.
   */
  fun build(): Array<String> = entries.toTypedArray()

  /**
   * Each character is XORed with seed XOR masks[position % 7], so the key repeats every seven
   * characters and applying the same key again restores the input. Example: seed 5 and masks[0] =
   * 3 give key 6, turning code 0x41 into 0x47 at position 0.
   */
  private fun decode(seed: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    // A one-character chunk is also XORed with singleCharMask before the main loop, so its only
    // character receives two masks.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (position in chars.indices) {
      chars[position] = (chars[position].code xor (seed xor masks[position % 7])).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
  }
}
