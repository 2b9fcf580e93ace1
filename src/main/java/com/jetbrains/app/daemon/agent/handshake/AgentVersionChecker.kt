package com.jetbrains.app.daemon.agent.handshake

/** Determines whether the reported daemon version is acceptable for the app runtime. */
public interface AgentVersionChecker {
  public data class AtLeast(val isSnapshotAllowed: Boolean = false) : AgentVersionChecker {
    override fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean {
      // Throws IllegalArgumentException when either number is nonzero, before any comparison runs.
      expected.requireNotVeryOldVersion()
      actual.requireNotVeryOldVersion()

      // A 64-char lowercase hex token never parses as numeric, so it passes only through the exact
      // or snapshot branch.
      return actual.isExactVersion(expected)
             || isSnapshotAllowed && actual.isSnapshotLike()
             || actual.isAtLeastVersion(expected)
    }
  }

  public data class AtMost(val isSnapshotAllowed: Boolean = false) : AgentVersionChecker {
    override fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean {
      expected.requireNotVeryOldVersion()
      actual.requireNotVeryOldVersion()

      // Same order as AtLeast; only the numeric bound is reversed.
      return actual.isExactVersion(expected)
             || isSnapshotAllowed && actual.isSnapshotLike()
             || actual.isAtMostVersion(expected)
    }
  }

  /** @return `true` when the [actual] daemon version is compatible with the [expected] version. */
  public fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean
}
