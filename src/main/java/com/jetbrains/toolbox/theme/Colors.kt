/*
 * Defines five fixed background palettes of six entries each, plus one separate light/dark pair
 * for unknown islands. Every entry is a ThemeColor holding a light and a dark Color, so one
 * palette serves both themes and the caller picks the variant. Colors are given as hex strings.
 */
package com.jetbrains.toolbox.theme

/**
 * The palette takes six ThemeColor entries in order, and each sets the light color positionally
 * and the dark color by name.
 */
val ChatBackgroundColors = BackgroundColors(
    ThemeColor(Color("#E8D9F7"), dark = Color("#2B2138")),
    ThemeColor(Color("#E6D4FF"), dark = Color("#211736")),
    ThemeColor(Color("#D9C9F9"), dark = Color("#532A62")),
    ThemeColor(Color("#C2CBF8"), dark = Color("#1A1C3A")),
    ThemeColor(Color("#CFE0FF"), dark = Color("#171B29")),
    ThemeColor(Color("#BC9EFF"), dark = Color("#241833"))
)

/**
 * This palette has the same shape as the others: six entries, each pairing a light color with a
 * dark color.
 */
val CodeCanvasBackgroundColors = BackgroundColors(
    ThemeColor(Color("#E3F0DD"), dark = Color("#1D3836")),
    ThemeColor(Color("#B0DEFF"), dark = Color("#1B3466")),
    ThemeColor(Color("#AFFAD1"), dark = Color("#166A60")),
    ThemeColor(Color("#B6DCDA"), dark = Color("#0F3538")),
    ThemeColor(Color("#98E0B9"), dark = Color("#0D3937")),
    ThemeColor(Color("#95B8E1"), dark = Color("#2F4285"))
)

val SshBackgroundColors = BackgroundColors(
    ThemeColor(Color("#CBE5FB"), dark = Color("#083942")),
    ThemeColor(Color("#AED1F9"), dark = Color("#1F2D5F")),
    ThemeColor(Color("#BDAEFF"), dark = Color("#4D2999")),
    ThemeColor(Color("#BED1F2"), dark = Color("#18274A")),
    ThemeColor(Color("#A6B3EF"), dark = Color("#29213C")),
    ThemeColor(Color("#C8DDF7"), dark = Color("#1F2D5F"))
)

val RecentsBackgroundColors = BackgroundColors(
    ThemeColor(Color("#A4E9E1"), dark = Color("#164741")),
    ThemeColor(Color("#9DD0ED"), dark = Color("#133F59")),
    ThemeColor(Color("#83ECCC"), dark = Color("#0E8360")),
    ThemeColor(Color("#B7DEEC"), dark = Color("#132D47")),
    ThemeColor(Color("#B1C7F2"), dark = Color("#182D55")),
    ThemeColor(Color("#E2A2DC"), dark = Color("#51234C"))
)

/**
 * This palette has six entries in the same light/dark form as the other named palettes.
 */
val UnknownBackgroundColors = BackgroundColors(
    ThemeColor(Color("#F6D4E6"), dark = Color("#33233D")),
    ThemeColor(Color("#F9CDF2"), dark = Color("#512139")),
    ThemeColor(Color("#FBAABE"), dark = Color("#832093")),
    ThemeColor(Color("#F7CCCB"), dark = Color("#362032")),
    ThemeColor(Color("#FBAABE"), dark = Color("#2F2348")),
    ThemeColor(Color("#F9CDF2"), dark = Color("#512139"))
)

/**
 * Unlike the palettes, this is a single ThemeColor rather than a palette, and each of its Colors
 * takes an extra fractional argument after the hex string.
 */
val UnknownIslandColors = ThemeColor(
    light = Color("#ffffff", 0.9f),
    dark = Color("#000000", 0.32f)
)
