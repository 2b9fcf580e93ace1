/*
 * Records which license agreements were accepted by keeping a SHA-256 hex hash of each agreement's
 * full HTML in the shared Storage flow. Any change to the text gives a new hash, so the agreement
 * reads as not accepted again.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.tools.model.LicenseAgreement

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LicenseAgreementManagerImpl(
  private val storage: MutableStateFlow<Storage>,
) : LicenseAgreementManager {
  override fun isAccepted(licenseAgreement: LicenseAgreement) =
    storage.value.acceptedLicenseAgreementHashes.contains(licenseAgreement.getSha256())

  override fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    storage.update { oldStorage ->
      val hash = licenseAgreement.getSha256()
      // Returning the unchanged instance when the hash is already stored keeps the set free of
      // duplicates and leaves the flow value equal, so collectors see no new emission.
      if (!oldStorage.acceptedLicenseAgreementHashes.contains(hash)) {
        oldStorage.copy(acceptedLicenseAgreementHashes = oldStorage.acceptedLicenseAgreementHashes + hash)
      } else {
        oldStorage
      }
    }
  }

  private fun LicenseAgreement.getSha256() = fullHtml.toByteArray(Charsets.UTF_8).sha256().toHexString()
}
