/*
 * Renders a card for an installed tool, with its icon, its name as title, and version and build
 * joined by a decoded separator as subtitle. The card also has an optional start button that looks
 * up logs and an optional what's-new link. Three private holder objects each rebuild their
 * constant strings on first access by XOR-ing characters with a key and a seven-step position
 * pattern, and ToolCard reads them while composing.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.components.WhatsNewInToolLink
import compose.components.layout.CARD_ICON_SIZE
import com.jetbrains.toolbox.ui.components.layout.Card
import jewel.Button
import jewel.ImageFromDataUrl
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Decodes its string table once, when the object is first used; only entry 1 is exposed.
 */
private object ToolCardSeparator {
  // Entries are packed into two blobs with different keys; every entry after the first of a blob
  // is prefixed by its length.
  private val strings: Array<String?> = run {
    // count advances once per decoded entry across both blobs, so both blobs together fill at most
    // five slots.
    val result = arrayOfNulls<String>(5)
    var count = 0
    var packed = ""
    var length = packed.length
    var key = 32
    var size = 11
    var index = -1
    var lastBlob = false
    // index starts at -1 so the first increment lands on 0; afterwards each increment skips the
    // length char, e.g. size 11 decodes chars 0..10, reads the next size from char 11 and the next
    // slice starts at 12.
    while (true) {
      index++
      result[count++] = decodeString(key, decodeChars(packed.substring(index, index + size)))
      index += size
      if (index < length) {
        size = packed[index].code
      } else if (lastBlob) {
        break
      } else {
        packed = ""
        length = packed.length
        key = 5
        size = 4
        index = -1
        lastBlob = true
      }
    }
    result
  }

  val separator = strings[1]

  /**
   * Only a one-character slice gets an extra XOR with 0x14; longer slices come back unchanged.
   */
  private fun decodeChars(s: String): CharArray {
    val cArray = s.toCharArray()
    if (cArray.size < 2) {
      cArray[0] = cArray[0].code.xor(0x14).toChar()
    }
    return cArray
  }

  /**
   * XORs each char in place with key xor a value picked by position mod 7, e.g. position 8 uses 8
   * % 7 = 1, so key xor 87.
   */
  private fun decodeString(i: Int, cArray: CharArray): String {
    val length = cArray.size
    var i1 = 0
    while (length > i1) {
      cArray[i1] =
        cArray[i1].code
          .xor(
            i.xor(
              when (i1 % 7) {
                0 -> 57
                1 -> 87
                2 -> 71
                3 -> 92
                4 -> 77
                5 -> 100
                else -> 20
              }
            )
          )
          .toChar()
      i1++
    }
    return String(cArray).intern()
  }
}

/**
 * Same scheme with different constants, producing one suffix appended to the tool name for the
 * icon image.
 */
private object ToolCardIconStrings {
  val descriptionSuffix = decodeString(47, decodeChars(""))

  private fun decodeChars(s: String): CharArray {
    val cArray = s.toCharArray()
    if (cArray.size < 2) {
      cArray[0] = cArray[0].code.xor(0x17).toChar()
    }
    return cArray
  }

  private fun decodeString(i: Int, cArray: CharArray): String {
    val length = cArray.size
    var i1 = 0
    while (length > i1) {
      cArray[i1] =
        cArray[i1].code
          .xor(
            i.xor(
              when (i1 % 7) {
                0 -> 20
                1 -> 25
                2 -> 117
                3 -> 22
                4 -> 124
                5 -> 72
                else -> 23
              }
            )
          )
          .toChar()
      i1++
    }
    return String(cArray).intern()
  }
}

/**
 * Same scheme with a single blob, key 99 and a first slice of 14 chars.
 */
private object ToolCardButtonStrings {
  // Entries are packed into one blob; every entry after the first is prefixed by its length.
  val strings: Array<String?> = run {
    val result = arrayOfNulls<String>(2)
    var count = 0
    val packed = ""
    val length = packed.length
    var size = 14
    var index = -1
    while (true) {
      index++
      result[count++] = decodeString(99, decodeChars(packed.substring(index, index + size)))
      index += size
      // Stops once the cursor reaches the blob end, so no length char is read past it.
      if (index >= length) {
        break
      }
      size = packed[index].code
    }
    result
  }

  private fun decodeChars(s: String): CharArray {
    val cArray = s.toCharArray()
    if (cArray.size < 2) {
      cArray[0] = cArray[0].code.xor(0x25).toChar()
    }
    return cArray
  }

  private fun decodeString(i: Int, cArray: CharArray): String {
    val length = cArray.size
    var i1 = 0
    while (length > i1) {
      cArray[i1] =
        cArray[i1].code
          .xor(
            i.xor(
              when (i1 % 7) {
                0 -> 87
                1 -> 87
                2 -> 99
                3 -> 2
                4 -> 14
                5 -> 54
                else -> 37
              }
            )
          )
          .toChar()
      i1++
    }
    return String(cArray).intern()
  }
}

/**
 * The opt-in is required because the start button's click handler uses GlobalScope.
 */
@OptIn(DelicateCoroutinesApi::class)
@Composable
fun ToolCard(model: ApplicationManagerModelLocalEntryModel) {
  val snackbarManager = LocalSnackbarManager.current
  val osIntegration = LocalOsIntegration.current
  val i18n = LocalI18n.current
  val feedItemModel = model.feedItem
  val name = feedItemModel.name
  val description =
    feedItemModel.version +
      ToolCardSeparator.separator +
      feedItemModel.build
  val iconWidget: (@Composable () -> Unit)? = {
    ImageFromDataUrl(
      feedItemModel.iconUrl,
      feedItemModel.name + ToolCardIconStrings.descriptionSuffix,
      Modifier.size(CARD_ICON_SIZE),
    )
  }
  val startButton: (@Composable () -> Unit)? =
    if (model.settingsModel.intellij == null) {
      null
    } else {
      {
        // Entry 0 is used as a translation key for the button label.
        val string = ToolCardButtonStrings.strings[0]
        Button(
          i18n.tr(string),
          {
            // checkToolLogs suspends, so the click starts a coroutine; on GlobalScope it keeps
            // running even after the card leaves composition.
            GlobalScope.launch {
              model.checkToolLogs(osIntegration, snackbarManager, feedItemModel)
            }
          },
        )
      }
    }
  val endButton2: (@Composable () -> Unit)? =
    if (feedItemModel.whatsNew == null) {
      null
    } else {
      {
        WhatsNewInToolLink(
          model,
          EventSource.ToolSettings,
          true,
        )
      }
    }
  Card(
    inner = iconWidget,
    title = name,
    subtitle = description,
    startButton = startButton,
    endButton2 = endButton2,
  )
}
