/*
 * Compares agent handshake versions by splitting version strings into integer components and
 * comparing them left to right, falling back to string equality when either side is absent or not
 * fully numeric. Both checkers first call requireNotVeryOldVersion on each side, which rejects any
 * nonzero number.
 */
@file:JvmName("AgentVersionCheckerKt")

package com.jetbrains.app.daemon.agent.handshake

private val versionSeparator = Regex("[()._\\-;:/,\\s+~]")

private val rpcCompatibilityTokenPattern = Regex("[0-9a-f]{64}")

internal fun AgentHandshakeVersionNumber.isExactVersion(expected: AgentHandshakeVersionNumber): Boolean {
  return agentVersion == expected.agentVersion
}

/** Compares numeric version strings; falls back to exact equality when they are not numeric. */
internal fun AgentHandshakeVersionNumber.isAtLeastVersion(required: AgentHandshakeVersionNumber): Boolean {
  // A missing version on either side reduces to equality, so two null versions still match.
  val current = agentVersion ?: return isExactVersion(required)
  val expected = required.agentVersion ?: return isExactVersion(required)

  // Example: "1.10" vs "1.9" compares 10 with 9, so this returns true even though the strings sort
  // the other way.
  return current.compareNumericVersion(expected)?.let { it >= 0 } ?: (current == expected)
}

internal fun AgentHandshakeVersionNumber.isAtMostVersion(allowed: AgentHandshakeVersionNumber): Boolean {
  val current = agentVersion ?: return isExactVersion(allowed)
  val expected = allowed.agentVersion ?: return isExactVersion(allowed)

  return current.compareNumericVersion(expected)?.let { it <= 0 } ?: (current == expected)
}

private fun String.compareNumericVersion(other: String): Int? {
  val current = componentsOrNull() ?: return null
  val expected = other.componentsOrNull() ?: return null
  // When one list is a prefix of the other, the longer list wins: "1.2" vs "1.2.0" gives a
  // negative result.
  return current.zip(expected) { actualComponent, expectedComponent ->
    actualComponent.compareTo(expectedComponent)
  }.firstOrNull { it != 0 } ?: current.size.compareTo(expected.size)
}

private fun String.componentsOrNull(): List<Int>? {
  val parsed = split(versionSeparator).filter { it.isNotBlank() }
  if (parsed.isEmpty()) {
    return null
  }

  val components = mutableListOf<Int>()
  for (value in parsed) {
    // One non-integer part such as "rc1" makes the whole string non-numeric.
    components += value.toIntOrNull() ?: return null
  }
  return components
}

internal fun AgentHandshakeVersionNumber.requireNotVeryOldVersion() {
  // Throws IllegalArgumentException for any nonzero number.
  require(number == 0) { "Found deprecated version number $number" }
}

internal fun AgentHandshakeVersionNumber.isSnapshotLike(): Boolean {
  return number == 0
         && agentVersion?.matches(rpcCompatibilityTokenPattern) == true
}
