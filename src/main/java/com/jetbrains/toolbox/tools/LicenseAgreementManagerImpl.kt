/*
 * Records accepted license agreements in the shared settings storage as SHA-256 hex digests of
 * each agreement's full HTML, so an agreement counts as accepted only while its exact text is
 * unchanged. isAccepted reads the current storage snapshot, and acceptLicenseAgreement adds the
 * digest to it.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.security.sha256
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LicenseAgreementManagerImpl(private val storage: MutableStateFlow<Storage>) : LicenseAgreementManager {

  override fun isAccepted(licenseAgreement: LicenseAgreement): Boolean = licenseAgreement
    .getSha256()
    .let {
      storage.value.acceptedLicenseAgreementHashes.contains(element = it)
    }

  override fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    storage.update {
      licenseAgreement
        .getSha256()
        .let { sha256 ->
          when (it.acceptedLicenseAgreementHashes.contains(element = sha256)) {
            // Returning the storage unchanged when the digest is already present avoids a
            // duplicate entry.
            true -> it
            else -> it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + sha256)
          }
        }
    }
  }

  @OptIn(ExperimentalStdlibApi::class)
  private fun LicenseAgreement.getSha256(): String = sha256(fullHtml.toByteArray()).toHexString()
}
