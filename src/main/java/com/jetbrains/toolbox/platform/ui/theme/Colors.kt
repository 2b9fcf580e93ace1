/*
 * Defines fixed background palettes, each a BackgroundColors whose six regions pair a light and a
 * dark Color, plus one translucent ThemeColor for islands. Each palette is kept in a private
 * top-level val that is built once when the file's properties are initialized. Public properties
 * with custom getters expose these vals, so every read returns that same instance rather than
 * building a new one. Callers pick a palette by reading the matching property, and nothing here
 * changes after initialization.
 */
package com.jetbrains.toolbox.platform.ui.theme

private val ChatBackgroundColors = BackgroundColors(
  left = ThemeColor(light = Color("#E8D9F7"), dark = Color("#2B2138")),
  topLarge = ThemeColor(light = Color("#E6D4FF"), dark = Color("#211736")),
  topSmall = ThemeColor(light = Color("#D9C9F9"), dark = Color("#532A62")),
  bottom = ThemeColor(light = Color("#C2CBF8"), dark = Color("#1A1C3A")),
  rightLarge = ThemeColor(light = Color("#CFE0FF"), dark = Color("#171B29")),
  rightSmall = ThemeColor(light = Color("#BC9EFF"), dark = Color("#241833")),
)

private val SshBackgroundColors = BackgroundColors(
  left = ThemeColor(light = Color("#CBE5FB"), dark = Color("#083942")),
  topLarge = ThemeColor(light = Color("#AED1F9"), dark = Color("#1F2D5F")),
  topSmall = ThemeColor(light = Color("#BDAEFF"), dark = Color("#4D2999")),
  bottom = ThemeColor(light = Color("#BED1F2"), dark = Color("#18274A")),
  rightLarge = ThemeColor(light = Color("#A6B3EF"), dark = Color("#29213C")),
  rightSmall = ThemeColor(light = Color("#C8DDF7"), dark = Color("#1F2D5F")),
)

val sshBackgroundColors: BackgroundColors get() = SshBackgroundColors

private val RecentsBackgroundColors = BackgroundColors(
  left = ThemeColor(light = Color("#A4E9E1"), dark = Color("#164741")),
  topLarge = ThemeColor(light = Color("#9DD0ED"), dark = Color("#133F59")),
  topSmall = ThemeColor(light = Color("#83ECCC"), dark = Color("#0E8360")),
  bottom = ThemeColor(light = Color("#B7DEEC"), dark = Color("#132D47")),
  rightLarge = ThemeColor(light = Color("#B1C7F2"), dark = Color("#182D55")),
  rightSmall = ThemeColor(light = Color("#E2A2DC"), dark = Color("#51234C")),
)

/**
 * Same pattern as sshBackgroundColors: the getter only reads the private val, so no new palette is
 * created per read.
 */
val recentsBackgroundColors: BackgroundColors get() = RecentsBackgroundColors

private val UnknownBackgroundColors = BackgroundColors(
  left = ThemeColor(light = Color("#DAB9FF"), dark = Color("#3D1D59")),
  topLarge = ThemeColor(light = Color("#FFD9D1"), dark = Color("#39235C")),
  topSmall = ThemeColor(light = Color("#FFBDFC"), dark = Color("#36275A")),
  bottom = ThemeColor(light = Color("#BFCAFC"), dark = Color("#3F2151")),
  rightLarge = ThemeColor(light = Color("#E7C7FF"), dark = Color("#29295A")),
  rightSmall = ThemeColor(light = Color("#FFCBBD"), dark = Color("#47225F")),
)

val unknownBackgroundColors: BackgroundColors get() = UnknownBackgroundColors

/**
 * Unlike the palettes, both colors here set opacity below the 1.0 default, at 0.9 in light mode
 * and 0.32 in dark mode, so the island stays partly see-through.
 */
private val UnknownIslandColors = ThemeColor(light = Color("#ffffff", 0.9f), dark = Color("#000000", 0.32f))

val unknownIslandColors: ThemeColor get() = UnknownIslandColors
