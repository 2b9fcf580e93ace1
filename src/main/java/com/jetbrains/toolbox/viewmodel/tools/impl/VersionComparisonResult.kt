/*
 * A result type that every comparison of versions returns, with each outcome except NotInstalled
 * carrying the installed tool's info.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

/**
 * Sealed, so a `when` over these cases can be exhaustive without an else branch.
 */
internal sealed class VersionComparisonResult {
    data object NotInstalled: VersionComparisonResult()
    data class Upgrade(val installedInfo: InstalledToolInfo): VersionComparisonResult()
    data class SameVersionUpdate(val installedInfo: InstalledToolInfo): VersionComparisonResult()
    data class SameBuild(val installedInfo: InstalledToolInfo): VersionComparisonResult()
    data class NewerVersionInstalled(val installedInfo: InstalledToolInfo): VersionComparisonResult()
}
