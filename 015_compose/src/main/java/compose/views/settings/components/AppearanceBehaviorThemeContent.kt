/*
 * Shows the theme choice in settings as a toggle group whose options depend on the operating
 * system, with labels taken from a string table unpacked once when the file loads. Picking an
 * option launches a coroutine that passes the chosen theme to updateThemeSetting.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.Theme
import org.jetbrains.crystal.ToggleButtonGroup
import compose.jewel.ToggleButtonItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

// Theme labels and translation keys are stored encoded and unpacked once on load.
private val themeStrings: Array<String> = unpackThemeStrings()

@Composable
internal fun AppearanceBehaviorThemeContent(
  i18n: I18n,
  settings: SelfSettings,
  settingsManager: SettingsManager,
) {
  // On Linux only Light and Dark are offered, with labels shown as is; elsewhere Auto is added and
  // every label goes through i18n.tr.
  val items = if (OS.isLinux()) {
    listOf(
      ToggleButtonItem(value = Theme.Light, label = themeStrings[1]),
      ToggleButtonItem(value = Theme.Dark, label = themeStrings[4]),
    )
  } else {
    listOf(
      ToggleButtonItem(value = Theme.Light, label = i18n.tr(themeStrings[6])),
      ToggleButtonItem(value = Theme.Auto, label = i18n.tr(themeStrings[2])),
      ToggleButtonItem(value = Theme.Dark, label = i18n.tr(themeStrings[0])),
    )
  }

  // The write runs on GlobalScope, so it is not cancelled when this composable leaves the
  // composition.
  ToggleButtonGroup(
    selected = settings.ui.theme,
    items = items,
    onSelectedChanged = { selectedTheme -> GlobalScope.launch { updateThemeSetting(settingsManager, selectedTheme) } },
  )
}

// Splits two packed blobs into chunks; each chunk after the first is prefixed by its length.
private fun unpackThemeStrings(): Array<String> {
  val strings = arrayOfNulls<String>(8)
  var count = 0
  var packed = ""
  var chunkLength = 4
  var key = 23
  var index = -1
  var secondPart = false
  // Each pass decodes the chunk after index, then reads the next chunk's length from the character
  // after it; the first blob's end restarts with a new key, the second's ends the loop.
  while (true) {
    index++
    strings[count++] = decodeThemeString(key, prepareThemeString(packed.substring(index, index + chunkLength)))
    index += chunkLength
    if (index < packed.length) {
      chunkLength = packed[index].code
    } else if (!secondPart) {
      secondPart = true
      packed = ""
      chunkLength = 5
      key = 14
      index = -1
    } else {
      break
    }
  }
  @Suppress("UNCHECKED_CAST")
  return strings as Array<String>
}

private fun prepareThemeString(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x47).toChar()
  }
  return chars
}

/**
 * The mask depends on position modulo 7, so it repeats every seven characters.
 */
private fun decodeThemeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 61
      1 -> 16
      2 -> 22
      3 -> 123
      4 -> 26
      5 -> 41
      else -> 71
    }
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
