/*
 * Extension functions on SelfSettings store and resolve the application install directory and the
 * shell-links folder. An install location that is not set resolves to the platform's app-local
 * data location.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings

/**
 * Returns a modified copy rather than changing the receiver.
 */
fun SelfSettings.setApplicationInstallDirectory(directory: String) = copy(
    // the default location is stored as null
    install_location = directory.let { if (it != StandardPaths.getAppLocalDataLocation()) it else null }
)

/**
 * A null or empty stored value resolves to the default location, matching how
 * setApplicationInstallDirectory stores that default.
 */
fun SelfSettings.getApplicationInstallDirectory() : String {
    val installDir = install_location
    return when {
        installDir.isNullOrEmpty() -> StandardPaths.getAppLocalDataLocation()
        installDir.startsWith("") -> "${StandardPaths.getHome().absolutePath}${installDir.substring(1)}"
        else -> installDir
    }
}

fun SelfSettings.getShellLinksFolder() : String? {
    val shellLinksFolder = shellScripts.location
    return when {
        // Unlike the install directory, a location that is not set yields null instead of a
        // default path.
        shellLinksFolder.isNullOrEmpty() -> null
        shellLinksFolder.startsWith("") -> "${StandardPaths.getHome().absolutePath}${shellLinksFolder.substring(1)}"
        else -> shellLinksFolder
    }
}

const val KEYCHAIN_PROXY_KEY = ""
