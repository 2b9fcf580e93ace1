package com.jetbrains.toolbox.fus

/**
 * The form usage statistics report an enum entry in: its words in lower case, separated by spaces
 * (`CLOSE_IDES_PROMPT` and `CloseIdesPrompt` both give "close ides prompt").
 */
fun Enum<*>.toSpaceCase(): String =
  name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_")
    .split('_')
    .filter { it.isNotEmpty() }
    .joinToString(" ") { it.lowercase() }
