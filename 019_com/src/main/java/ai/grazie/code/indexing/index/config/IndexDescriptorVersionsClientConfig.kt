/*
 * Gates index descriptors by version: the accepted version numbers are collected into a set once,
 * checked at initialization to include the latest version, and then used to reject any descriptor
 * outside it.
 */
package ai.grazie.code.indexing.index.config

import ai.grazie.code.indexing.model.IndexDescriptor

object IndexDescriptorVersionsClientConfig {
    private val supportedVersions: Set<Int> = setOf(
        IndexDescriptor.Versions.INITIAL,
        IndexDescriptor.Versions.FULL_PATH,
        IndexDescriptor.Versions.SMART_CHUNKS,
        IndexDescriptor.Versions.MISSING_FILES_FIX,
    ).map { it.version }.toSet()


    init {
        // If the latest version is missing from the set, the first access to this object fails
        // instead of each later verification call.
        require(IndexDescriptor.Versions.LATEST in supportedVersions) {
            "Latest version of the index descriptor is not supported by the client"
        }
    }

    fun verifyIndexDescriptor(indexDescriptor: IndexDescriptor) {
        require(indexDescriptor.version in supportedVersions) {
            "Unsupported index version ${indexDescriptor.version}, expected one of $supportedVersions. Index Descriptor: ${indexDescriptor.name}"
        }
    }
}
