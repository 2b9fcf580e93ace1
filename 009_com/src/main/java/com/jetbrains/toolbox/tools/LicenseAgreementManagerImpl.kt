/*
 * Tracks accepted license agreements as SHA-256 hex digests of their full HTML, stored in a shared
 * storage flow. isAccepted recomputes the digest and checks for membership, so any change to the
 * HTML makes an agreement count as not yet accepted.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.feed.LicenseAgreement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class LicenseAgreementManagerImpl(
    private val storage: MutableStateFlow<Storage>
) : LicenseAgreementManager {
    override fun isAccepted(licenseAgreement: LicenseAgreement): Boolean {
        val sha256 = getSha256(licenseAgreement)
        return storage.value.acceptedLicenseAgreementHashes.contains(sha256)
    }

    override fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        // update may rerun this lambda on concurrent writes; returning the same storage when the
        // hash is present prevents duplicate entries.
        storage.update {
            val sha256 = getSha256(licenseAgreement)
            if (!it.acceptedLicenseAgreementHashes.contains(sha256)) {
                it.copy(
                    acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + sha256
                )
            } else {
                it
            }
        }
    }

    private fun getSha256(licenseAgreement: LicenseAgreement): String {
        // Kotlin's toByteArray encodes as UTF-8 by default, so the hash depends on those bytes.
        val bytes = licenseAgreement.fullHtml.toByteArray()
        val sha256 = bytes.sha256().toHex()
        return sha256
    }
}
