/*
 * Numeric ranks for kinds of available-tool match, from Default at 0 to OneLetterLanguage at 4.
 */
package com.jetbrains.toolbox.viewmodel

enum class AvailableToolMatchRanks(val rank: Int) {
  Default(0),
  Language(1),
  Description(2),
  Name(3),
  OneLetterLanguage(4),
}
