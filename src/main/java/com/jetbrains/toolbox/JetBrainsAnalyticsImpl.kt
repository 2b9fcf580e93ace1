package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.Product
import com.jetbrains.toolbox.platform.os.systemInfo.AdvancedOsInfo
import com.jetbrains.toolbox.platform.os.systemInfo.LinuxInfo
import com.jetbrains.toolbox.platform.os.systemInfo.MacInfo
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.os.systemInfo.WindowsInfo
import com.jetbrains.toolbox.tools.provider.ProductLicense

/**
 * Computed once at file initialisation. The `when` covers every `Os` value, so adding one forces a
 * new name here.
 */
internal val OSforStatistics = when (Os.current) {
  Os.Linux -> "Linux"
  Os.Mac -> "Mac OS X"
  Os.Windows -> "Windows"
}

/**
 * On Linux the distro id is lowercased and appended, so an id of "Fedora" gives "Linux/fedora".
 * Mac and Windows report the bare OS name.
 */
internal val OSFlavorForStatistics = when (val currentOsInfo = AdvancedOsInfo.current) {
  is LinuxInfo -> "$OSforStatistics/${currentOsInfo.distroInfo.id.lowercase()}".trim()
  is MacInfo -> OSforStatistics
  is WindowsInfo -> OSforStatistics
}

internal val OSVersionForStatistics = when (val currentOsInfo = AdvancedOsInfo.current) {
  is LinuxInfo -> currentOsInfo.distroInfo.version.trim()
  is MacInfo -> Os.currentVersion.toString()
  is WindowsInfo -> Os.currentVersion.toString()
}

/**
 * Only these three Linux backend names map to an enum value. Any other backend yields null.
 */
internal fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? = when (keychain.backend) {
  "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
  "linux-fallback" -> FusEnums.KeychainBackend.Fallback
  "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
  else -> null
}

/**
 * If the license carries no code, the code is looked up by display name.
 */
internal val ProductLicense.codeString
  get() = code ?: Product.codeByDisplayName(displayName)
