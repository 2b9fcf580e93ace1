/*
 * Builds OS labels for statistics once, when the file is initialized, from OS.type, and maps
 * keychain backend names to FUS enum values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.Keychain

private val OSforStatistics = when (OS.type) {
    OS.Type.Linux -> "Linux"
    OS.Type.Mac -> "Mac OS X"
    OS.Type.Windows -> "Windows"
}

private val OSFlavorForStatistics = when (OS.type) {
    // On Linux the distribution name is appended in lower case, so a name "Ubuntu" gives
    // "Linux/ubuntu".
    OS.Type.Linux -> getLinuxOsReleaseInfo().let { "${OSforStatistics}/${it.name.lowercase()}".trim() }
    OS.Type.Mac, OS.Type.Windows -> OSforStatistics
}

private val OSVersionForStatistics = when (OS.type) {
    OS.Type.Linux -> getLinuxOsReleaseInfo().let { it.version.trim() }
    OS.Type.Mac, OS.Type.Windows -> System.getProperty("os.version")
}

private fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? =
    when (keychain.backend) {
        "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
        "linux-fallback" -> FusEnums.KeychainBackend.Fallback
        "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
        else -> null
    }
