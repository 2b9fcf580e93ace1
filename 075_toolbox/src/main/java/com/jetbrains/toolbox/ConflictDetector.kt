/*
 * Finds installed items whose resolved artifact name matches the given app's. hasConflict stops at
 * the first match on a different channel, while groupByName maps each name to every item sharing
 * it, skipping items at the app's install path.
 */
package com.jetbrains.toolbox

class ConflictDetector constructor(
       private val repository: AppContext,
       private val nameResolver: ArtifactNameResolver) {

    fun hasConflict(app: AppItem): Boolean {
        // An app whose artifact name cannot be resolved is never reported as conflicting.
        val localName = nameResolver.resolveArtifactName(app) ?: return false

        for (item in repository.state.items) {
            val installed = item.current
            if (installed.channelInfo != app.channelInfo && nameResolver.resolveArtifactName(installed) == localName) {
                return true
            }
        }
        return false
    }

    fun groupByName(app: AppItem): Map<String, List<AppItem>> {
        val result = mutableMapOf<String, List<AppItem>>()
        for (entry in repository.state.items) {
            val other = entry.current
            if (other.isSameInstallPath(app)) {
                continue
            }
            val name = nameResolver.resolveArtifactName(other) ?: continue
            // ConflictMerger appends to the list already stored for the name, so items sharing a
            // name keep repository order.
            result.compute(name, ConflictMerger(other))
        }
        return result
    }
}
