/*
 * Groups patches for one installed tool; equality depends on the target and the ordered patch
 * list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PatchInfo

class PatchSet(val target: InstalledTool, val patches: List<PatchInfo>) {
    fun totalSize(): Long {
        // Sums each patch's sizeInBytes as a Long; an empty list gives 0.
        return patches.sumOf { it.sizeInBytes }
    }

    override fun toString(): String {
        return "$target$patches"
    }

    override fun hashCode(): Int {
        var result = target.hashCode()
        result = 31 * result + patches.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatchSet) return false

        if (target != other.target) return false
        if (patches != other.patches) return false

        return true
    }
}
