package com.jetbrains.toolbox.gateway.ssh.parser

/** The outcome of reading an `ssh` command line such as `ssh -p 2222 -i ~/.ssh/key user@host`. */
sealed interface ParsingResult {
  /** The destination and each `-x value` option (keyed with its dash); [port] is set when the destination names one. */
  data class Success(val host: String, val port: Int?, val user: String?, val options: Map<String, String>) : ParsingResult

  data class Failure(val reason: String) : ParsingResult
}

/**
 * Reads an `ssh` command line: an optional leading `ssh`, options, and one destination `[user@]host[:port]`. Options
 * that take a value (as ssh's own do) may carry it attached (`-p2222`) or as the next word; flags are kept with an empty
 * value.
 */
object SshConnectionStringParser {
  private const val OPTIONS_WITH_VALUE = "BbcDEeFIiJLlmOoPpQRSWw"

  fun parse(str: String): ParsingResult {
    val words = str.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.let { if (it.firstOrNull() == "ssh") it.drop(1) else it }
    val options = linkedMapOf<String, String>()
    var destination: String? = null
    var i = 0
    while (i < words.size) {
      val word = words[i++]
      if (word.startsWith("-") && word.length > 1) {
        var j = 1
        while (j < word.length) {
          val key = "-" + word[j++]
          options[key] = when {
            key[1] !in OPTIONS_WITH_VALUE -> ""
            j < word.length -> word.substring(j).also { j = word.length }
            i < words.size -> words[i++]
            else -> return ParsingResult.Failure("Option $key needs a value")
          }
        }
      } else if (destination == null) {
        destination = word
      } else {
        return ParsingResult.Failure("Unexpected '$word' after the destination '$destination'")
      }
    }
    destination ?: return ParsingResult.Failure("No destination in '$str'")
    val user = destination.substringBeforeLast('@', "").ifEmpty { null }
    val hostAndPort = destination.substringAfterLast('@')
    val host = hostAndPort.substringBefore(':')
    val portString = hostAndPort.substringAfter(':', "")
    val port = if (portString.isEmpty()) null else portString.toIntOrNull() ?: return ParsingResult.Failure("Invalid port '$portString'")
    if (host.isEmpty()) return ParsingResult.Failure("No host in '$destination'")
    return ParsingResult.Success(host, port, user, options)
  }
}
