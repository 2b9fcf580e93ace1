/*
 * Renders a settings card for the running app: the build version with a copy button that fades in
 * on hover, an icon, a button that records a statistics event and opens the log file, and a
 * what's-new link when an update has notes. Every title, label and resource name comes from three
 * private string tables. The tables are filled once, when this file's class is initialized, by
 * unpackStrings, which splits packed text into chunks and passes each chunk to that table's
 * decoder.
 */
@file:JvmName("AppCardKt")

package compose.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.tra

import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton

import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.SecondaryText
import compose.components.layout.CARD_ICON_SIZE
import com.jetbrains.toolbox.ui.components.layout.Card

import jewel.Button
import org.jetbrains.crystal.geometry.unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun AppCard(updates: UpdateInfo) {
  val i18n = LocalI18n.current
  val osIntegration = LocalOsIntegration.current
  val statisticsManager = LocalStatisticsManager.current
  // Remembered across recompositions and flipped by the enter and exit handlers below; those
  // handlers return false, so the pointer events stay unconsumed for other handlers.
  var hoverState by remember { mutableStateOf(false) }
  // The action button logs a statistics event, then launches openLogFile in GlobalScope, so that
  // call is not cancelled when this card leaves composition.
  Card(
   title = lookupStrings[3],
   caption = {
    Row(
     modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE),
     verticalAlignment = Alignment.CenterVertically,
     horizontalArrangement = Arrangement.Start
    ) {
     SecondaryText(Build.version)
     Spacer(Modifier.width(0.5.unit))
     // The copy button is shown only while the pointer is over the card.
     FadeInOut(hoverState) {
      CopyToClipboardButton(Build.version)
     }
    }
   },
   modifier = Modifier.pointerMoveFilter(
    onEnter = {
     hoverState = true
     false
    },
    onExit = {
     hoverState = false
     false
    }
   ),
   icon = {
    Image(
     painterResource(imageStrings[0]),
     tra(i18n, imageStrings[2], imageStrings[1] to imageStrings[3]),
     Modifier.size(CARD_ICON_SIZE, Dp.Unspecified)
    )
   },
   actions = {
    Button(
     label = i18n.tr(buttonStrings[1]),
     onClick = {
      statisticsManager.event(
       Counters.UI.SelfSettings,
       EventAction.Log + EventGenerator.Mouse
      )
      GlobalScope.launch { osIntegration.openLogFile() }
     }
    )
   },
   footer = {
    if (updates.updateAvailable && updates.whats_new != null) {
     // Reached only when updateAvailable is true and whats_new is non-null.
     WhatsNewInAppLink(updates)
    }
   }
  )
 }

// The string tables are kept XOR-encoded and split into length-prefixed chunks.
@Suppress("UNCHECKED_CAST")
private val lookupStrings: Array<String> = arrayOfNulls<String>(8).also {
 // unpackStrings returns the next free slot, so the second call continues after the first call's
 // entries; together the two calls must fill all 8 slots, or nulls remain behind the unchecked
 // cast.
 val next = unpackStrings(it, 0, "", 28, 32, ::decodeLookupString)
 unpackStrings(it, next, "", 7, 20, ::decodeLookupString)
} as Array<String>

@Suppress("UNCHECKED_CAST")
private val imageStrings: Array<String> = arrayOfNulls<String>(4).also {
 val next = unpackStrings(it, 0, "", 11, 15, ::decodeImageString)
 unpackStrings(it, next, "", 16, 38, ::decodeImageString)
} as Array<String>

@Suppress("UNCHECKED_CAST")
private val buttonStrings: Array<String> = arrayOfNulls<String>(2).also {
 // This single call must fill both slots.
 unpackStrings(it, 0, "", 25, 81, ::decodeButtonString)
} as Array<String>

// Splits the packed text into chunks (each chunk after the first is preceded by its length as a char)
// and stores the decoded chunks from position start on; returns the next free position.
private fun unpackStrings(
 into: Array<String?>,
 start: Int,
 packed: String,
 firstLength: Int,
 key: Int,
 decode: (Int, String) -> String
): Int {
 // index starts at -1 because each pass pre-increments it: on the first pass this lands on
 // position 0, and on later passes it steps past the length char. For example, with firstLength 3
 // and packed "abc" + (char)2 + "de", the first pass takes "abc" and reads length 2 at index 3,
 // the second pass takes "de" at 4..6, and the loop then stops with next = start + 2.
 var next = start
 var length = firstLength
 var index = -1
 while (true) {
  index++
  into[next++] = decode(key, packed.substring(index, index + length))
  index += length
  if (index >= packed.length) break
  length = packed[index].code
 }
 return next
}

/**
 * Each char is XORed with key xor a shift picked by index % 7, so the shifts repeat every seven
 * chars; index 9 reuses the index-2 shift. A one-char text gets an extra XOR first. The result is
 * interned, so equal strings share one instance.
 */
private fun decodeLookupString(key: Int, text: String): String {
 val chars = text.toCharArray()
 if (chars.size < 2) {
  chars[0] = (chars[0].code xor 0x7d).toChar()
 }
 for (index in chars.indices) {
  val shift = when (index % 7) {
   0 -> 116
   1 -> 27
   2 -> 42
   3 -> 57
   4 -> 35
   5 -> 94
   else -> 125
  }
  chars[index] = (chars[index].code xor (key xor shift)).toChar()
 }
 return String(chars).intern()
}

/**
 * This uses the same scheme as decodeLookupString, with its own shift cycle and one-char constant.
 */
private fun decodeImageString(key: Int, text: String): String {
 val chars = text.toCharArray()
 if (chars.size < 2) {
  chars[0] = (chars[0].code xor 0x25).toChar()
 }
 for (index in chars.indices) {
  val shift = when (index % 7) {
   0 -> 124
   1 -> 15
   2 -> 117
   3 -> 14
   4 -> 102
   5 -> 96
   else -> 37
  }
  chars[index] = (chars[index].code xor (key xor shift)).toChar()
 }
 return String(chars).intern()
}

/**
 * This uses the same scheme as decodeLookupString, with its own shift cycle and one-char constant.
 */
private fun decodeButtonString(key: Int, text: String): String {
 val chars = text.toCharArray()
 if (chars.size < 2) {
  chars[0] = (chars[0].code xor 0x23).toChar()
 }
 for (index in chars.indices) {
  val shift = when (index % 7) {
   0 -> 64
   1 -> 57
   2 -> 99
   3 -> 82
   4 -> 112
   5 -> 56
   else -> 35
  }
  chars[index] = (chars[index].code xor (key xor shift)).toChar()
 }
 return String(chars).intern()
}
