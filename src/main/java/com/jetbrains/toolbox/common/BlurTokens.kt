package com.jetbrains.toolbox.common

/**
 * The arguments joined by spaces for the log, with the value after each auth-token flag masked. A
 * flag in last position has no value and stays as it is.
 */
fun Array<out String>.blurTokens(): String {
  val args = this
  return args
    .mapIndexed { index, _ -> index }
    .filter { args[it] == "--enterprise-auth-token" || args[it] == "--enterprise-auth-callback-token" }
    .filter { it + 1 < args.size }
    .fold(args.toList().toMutableList()) { list, index -> list[index + 1] = "*****"; list }
    .joinToString(" ")
}
