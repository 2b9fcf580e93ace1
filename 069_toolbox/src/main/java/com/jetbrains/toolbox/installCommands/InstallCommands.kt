/*
 * Turns a Base64 string into a versioned list of install commands. decode yields bytes, the
 * caller's JSON decoder maps them, and fromMap accepts only version 1 and builds each command with
 * the coder chosen by the entry's "c" id. Each malformed step throws IllegalStateException.
 */
package com.jetbrains.toolbox.installCommands

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

data class InstallCommands(private val version: Int, val commands: List<InstallCommand>) {

  companion object {

    /**
     * Only ids of these four coders can be decoded; find returns the first match if two share an
     * id.
     */
    private val commandCoders = listOf(
      InstallCommand.JoinTbe.coder,
      InstallCommand.JoinCwmInTbe.coder,
      InstallCommand.JoinPublicCwm.coder,
      InstallCommand.DownloadToolsCommand.coder
    )

    fun decode(encodedCommands: String, jsonDecoder: (ByteArray) -> Map<String, Any?>): InstallCommands {
      @OptIn(ExperimentalEncodingApi::class)
      val decodedCommands = Base64.Default.decode(encodedCommands)
      val decodedMap = jsonDecoder(decodedCommands)
      return fromMap(decodedMap)
    }

    fun fromMap(map: Map<String, Any?>): InstallCommands {
      val version = map["v"]
      // The value must equal the Int 1, so 1L or 1.0 from a decoder is rejected; this also makes
      // the cast at the return succeed.
      if (version != 1) throw IllegalStateException("version $version is not supported in install commands")
      val commandsList = map["cs"] as? List<*> ?: throw IllegalStateException("cannot find commands from map")
      val decodedCommands = commandsList.map {
        if (it !is Map<*, *>) throw IllegalStateException("cannot find commands from map")
        val commandId = it["c"] ?: throw IllegalStateException(("failed to find command id from map"))
        val coder = commandCoders.find { coder -> coder.commandId == commandId }
                    ?: throw IllegalStateException("cannot find command coder for command $commandId")
        @Suppress("UNCHECKED_CAST")
        coder.decode(it as Map<String, Any?>)
      }
      return InstallCommands(version as Int, decodedCommands)
    }
  }
}
