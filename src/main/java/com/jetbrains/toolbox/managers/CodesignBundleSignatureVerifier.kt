package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Verifies an `.app` bundle's code signature through macOS's `codesign --verify`.
 */
class CodesignBundleSignatureVerifier(private val processRunner: ProcessRunner) : BundleSignatureVerifier {

  override suspend fun verify(bundleRoot: Path): SignatureVerdict {
    val stdout = mutableListOf<String>()
    val stderr = mutableListOf<String>()
    return try {
      processRunner.executeProcessAndWait(
        java.nio.file.Path.of("/usr/bin/codesign"),
        listOf("--verify", "--verbose", bundleRoot.toString()),
        null,
        ProcessOutputHandler.ReadLineByLine { stdout.add(it) },
        ProcessOutputHandler.ReadLineByLine { stderr.add(it) },
        emptyMap(),
        VERIFY_TIMEOUT,
      )
      SignatureVerdict.Valid
    } catch (e: ResultException) {
      // codesign rejected the bundle; it explains the failure on stdout and stderr.
      parseCodesignOutput(stdout + stderr)
    } catch (e: Exception) {
      // codesign could not be run; skip the signature check.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Unable to run codesign to verify $bundleRoot; skipping signature check")
      SignatureVerdict.NotApplicable("codesign could not be executed: ${e.message}")
    }
  }

  private companion object {
    private val VERIFY_TIMEOUT = 5.minutes
  }
}
