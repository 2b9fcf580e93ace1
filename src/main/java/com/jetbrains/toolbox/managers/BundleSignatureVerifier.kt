package com.jetbrains.toolbox.managers

import okio.Path

/**
 * Verifies the code signature of an extracted app bundle.
 */
interface BundleSignatureVerifier {
  suspend fun verify(bundle: Path): SignatureVerdict
}
