/*
 * Acts as a storage callback that copies the update's latest version into the storage's
 * compatibility-issues version.
 */
package com.jetbrains.toolbox

internal class CompatibilityIssuesVersionSetter(private val status: UpdateInfo) : (Storage) -> Unit {
    override fun invoke(storage: Storage) {
        storage.compatibilityIssuesVersion = this.status.latestVersion
    }
}
