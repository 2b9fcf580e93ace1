package com.jetbrains.app.daemon.ssh.deploy

/**
 * Drops the shebang line, lone "#" lines, trailing "# " comments and blank lines.
 */
internal fun List<String>.removeCommentsAndShellLine(): List<String> =
  filterNot { it.trim() == "#" || it.startsWith("#!") }
    .map  { s -> s.substringBefore("# ") }
    .filterNot { it.isBlank() }

/**
 * Converts multi-line shell script to one-liner.
 *
 * Lines are joined with "; ", or with " " after block openers such as "{", " then", " in", ";;", "else" and " do".
 */
internal fun String.asOneliner(): String =
  lines().removeCommentsAndShellLine().fold("") { acc, s ->
    val separator = if (acc.isNotEmpty()) {
      // After a block opener a "; " would break the shell syntax, so a plain space is used.
      // Example: "if x; then", "echo a", "fi" become " if x; then echo a; fi".
      when {
        acc.endsWith("{")    -> " "
        acc.endsWith(" then") -> " "
        acc.endsWith(" in")   -> " "
        acc.endsWith(";;")    -> " "
        acc.endsWith("else")  -> " "
        acc.endsWith(" do")   -> " "
        else -> "; "
      }
    } else " "
    // The result always starts with a space, because the empty first accumulator still gets " ".
    acc + separator + s
  }
