/*
 * Shows a snackbar about an untrusted certificate and stores the user's accept or reject choice in
 * the certificate manager. It then schedules an application list refresh as a user request. If the
 * snackbar is dismissed without an answer, the stored state and the list are left unchanged.
 */
package com.jetbrains.toolbox

private val decodedText: String = decodeText(21, xorChars(""))

suspend fun promptUntrustedCertificate(impl: ApplicationManagerImpl, certInfo: CertificateInfo) {
    val result = impl.snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate(certInfo))
    // A null result means the snackbar gave no answer, so only a true or false answer is recorded.
    if (result != null) {
        // Any non-null result other than true counts as a rejection.
        val accepted = result == true
        impl.settingsManager.certificateManager.acceptCertificate(certInfo.id, accepted)

        // The refresh runs after either choice, so the list shows the new trust state.
        impl.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}

private fun xorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // single-character input gets an extra xor
        chars[0] = (chars[0].code xor 0x5a).toChar()
    }
    return chars
}

private fun decodeText(num: Int, encryptedText: CharArray): String {
    encryptedText.indices.forEach { i ->
        encryptedText[i] = (encryptedText[i].code xor (num xor when (i % 7) {
            0 -> 60
            1 -> 52
            2 -> 43
            3 -> 57
            4 -> 2
            5 -> 47
            6 -> 90
            else -> 0
        })).toChar()
    }

    return String(encryptedText).intern()
}
