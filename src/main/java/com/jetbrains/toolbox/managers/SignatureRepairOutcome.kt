package com.jetbrains.toolbox.managers

import org.jetbrains.annotations.VisibleForTesting

/**
 * Outcome of an attempted signature repair of an installation.
 */
@VisibleForTesting
sealed interface SignatureRepairOutcome {
    /** The installation already verified cleanly; nothing to do. */
    data object AlreadyValid : SignatureRepairOutcome

    /** The installation was repaired. */
    data object Repaired : SignatureRepairOutcome

    /** Repair was attempted but did not produce a clean installation. */
    data class Unrepairable(private val diagnostics: List<String>) : SignatureRepairOutcome

    /** No repair was attempted; [reason] tells why. */
    data class Skipped(val reason: String) : SignatureRepairOutcome
}
