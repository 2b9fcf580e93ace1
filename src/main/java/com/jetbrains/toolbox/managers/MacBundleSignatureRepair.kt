package com.jetbrains.toolbox.managers

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Verifies the code signature of an extracted macOS bundle (`.app`) at [bundleRoot] and, when the seal
 * is merely broken by files that were ADDED after signing, deletes those added files and re-verifies.
 */
suspend fun repairPatchedMacBundleSignature(
    bundleRoot: Path,
    fileSystem: FileSystem,
    verifier: BundleSignatureVerifier,
): SignatureRepairOutcome {
    when (val verdict = verifier.verify(bundleRoot)) {
        SignatureVerdict.Valid -> return SignatureRepairOutcome.AlreadyValid
        is SignatureVerdict.NotApplicable -> return SignatureRepairOutcome.Skipped(verdict.reason)
        is SignatureVerdict.SealBroken -> {
            // Pruning can only delete files, so a modified or missing file cannot be restored this
            // way. A broken seal with no added files (e.g. only "a sealed resource is missing or
            // invalid") leaves nothing to prune.
            if (verdict.unfixableByPruning || verdict.addedFiles.isEmpty()) {
                // Either a file was modified or is missing (pruning can't help), or there is nothing
                // added to prune: treat the bundle as unrepairable.
                Logger.warn(
                    "Patched bundle $bundleRoot has an invalid code signature that pruning cannot repair " +
                        "(diagnostics: ${verdict.diagnostics.take(20)})"
                )
                return SignatureRepairOutcome.Unrepairable(verdict.diagnostics)
            }
            // The loop stops at the first failed deletion, so files listed after it stay in place
            // and the bundle may be left partly pruned.
            for (addedFile in verdict.addedFiles) {
                Logger.warn("Patched bundle signature mismatch: removing file not sealed by the new build: $addedFile")
                try {
                    fileSystem.deleteRecursively(addedFile)
                } catch (e: Exception) {
                    // Rethrows if the coroutine was cancelled, so cancellation is not misreported
                    // as an unrepairable bundle.
                    coroutineContext.ensureActive()
                    Logger.warn(e, "Failed to remove unsealed file $addedFile from patched bundle $bundleRoot; falling back to a full download")
                    return SignatureRepairOutcome.Unrepairable(verdict.diagnostics)
                }
            }
            // Re-verify after pruning; anything other than a valid signature is treated as unrepairable.
            return when (val after = verifier.verify(bundleRoot)) {
                // Repaired is returned only when a second verification passes; deleting the files
                // alone proves nothing.
                SignatureVerdict.Valid -> SignatureRepairOutcome.Repaired
                is SignatureVerdict.SealBroken -> {
                    Logger.warn("Patched bundle $bundleRoot is still invalidly signed after pruning (diagnostics: ${after.diagnostics.take(20)})")
                    SignatureRepairOutcome.Unrepairable(after.diagnostics)
                }
                is SignatureVerdict.NotApplicable -> {
                    Logger.warn("Could not re-verify patched bundle $bundleRoot after pruning: ${after.reason}")
                    // The single reason is wrapped in a list so callers always receive diagnostics
                    // as a list of lines.
                    SignatureRepairOutcome.Unrepairable(listOf(after.reason))
                }
            }
        }
    }
}

/**
 * Pure parser over `codesign` output lines. Lines starting with "file added:" yield the added files;
 * those, an unfixable prefix, or "a sealed resource is missing or invalid" mark the seal as broken.
 * Otherwise the first non-empty line is reported as the reason the verdict is not applicable.
 */
@VisibleForTesting
internal fun parseCodesignOutput(lines: List<String>): SignatureVerdict {
    // Trimmed so that leading indentation or trailing whitespace in codesign lines cannot defeat
    // the startsWith checks.
    val trimmed = lines.map { it.trim() }
    // For example, "  file added: /A.app/Contents/x  " yields the path "/A.app/Contents/x".
    val addedFiles = trimmed
        .filter { it.startsWith("file added:") }
        .map { it.removePrefix("file added:").trim().toPath() }

    val unfixableByPruning = trimmed.any { line ->
        UNFIXABLE_PREFIXES.any { line.startsWith(it) }
    }
    val sealBroken = addedFiles.isNotEmpty() ||
        unfixableByPruning ||
        trimmed.any { it.contains("a sealed resource is missing or invalid", ignoreCase = true) }

    return when {
        // With no seal marker, the first non-empty trimmed line is the reason. The fallback text
        // applies only when every line is blank or the list is empty.
        !sealBroken -> SignatureVerdict.NotApplicable(
            trimmed.firstOrNull { it.isNotEmpty() } ?: "codesign reported an unrecognized failure",
        )
        else -> SignatureVerdict.SealBroken(
            addedFiles = addedFiles,
            unfixableByPruning = unfixableByPruning,
            diagnostics = lines,
        )
    }
}

/** `codesign` line prefixes that indicate a problem pruning added files cannot fix. */
private val UNFIXABLE_PREFIXES = listOf(
    "file modified:",
    "file missing:",
)
