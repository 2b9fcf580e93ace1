/*
 * Parses a URL with one regex matched once at construction; each getter reads a fixed capture
 * group of that stored result.
 */
package com.jetbrains.toolbox.datamodel

class UrlParser(source: String) {
  private val parsed: MatchResult?
  private val urlRegex: Regex = Regex("^(([^:/?#]+):)?(//(([^:/?#]+):([^@/?#]+)@)?([^:/?#]*)(:([0-9]+))?)?(/([^?#]*))?(\\?([^#]*))?(#(.*))?")
  init {
     parsed = urlRegex.matchEntire(source)
  }

  val protocol: String
    get() = parsed?.groups?.get(2)?.value.orEmpty()

  val username: String?
    get() = parsed?.groups?.get(4)?.value

  val password: String?
    get() = parsed?.groups?.get(6)?.value

  val host: String?
    get() = parsed?.groups?.get(7)?.value

  val port: String?
    get() = parsed?.groups?.get(8)?.value

  val path: String?
    get() = parsed?.groups?.get(11)?.value

  val query: String?
    get() = parsed?.groups?.get(15)?.value

}
