package com.jetbrains.toolbox.managers

import okio.Path

import org.jetbrains.annotations.VisibleForTesting

/**
 * Result of verifying the bundle's signature seal.
 */
@VisibleForTesting
sealed interface SignatureVerdict {
    /** The seal verified cleanly. */
    data object Valid : SignatureVerdict

    /** The seal is broken. [addedFiles] are files that could be pruned; [unfixableByPruning] is true if pruning them cannot restore the seal. */
    data class SealBroken(val addedFiles: List<Path>, val unfixableByPruning: Boolean, val diagnostics: List<String>) : SignatureVerdict

    /** Verification did not run; [reason] tells why. */
    data class NotApplicable(val reason: String) : SignatureVerdict
}
