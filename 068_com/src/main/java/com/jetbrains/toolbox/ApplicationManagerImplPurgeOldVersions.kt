package com.jetbrains.toolbox

/**
 * Cancels the sub-progress of the purge.
 */
class ApplicationManagerImplPurgeOldVersions(private val subLifetime: ActionProgress) {

    suspend operator fun invoke(unit: Unit) {
        subLifetime.cancel()
    }

}
