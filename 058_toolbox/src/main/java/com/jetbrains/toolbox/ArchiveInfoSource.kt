/*
 * Exposes a ProductConfig's digest entries and size as an ItemSource for the checks in
 * ArchiveUtils.
 */
package com.jetbrains.toolbox

class ArchiveInfoSource(private val info: ProductConfig) : ItemSource {

    override val items: List<NamedValue>
        get() {
            return ArchiveUtils.readDigestEntries(info.node)
        }

    override val timestamp: Long
        get() = info.size

}
