package com.jetbrains.toolbox.manager

/**
 * What an input dialog asks for: it decides how the field checks and shows what is typed.
 */
enum class InputType {
  GENERAL,
  INTEGER,
  FLOAT,
  PASSWORD,
}
