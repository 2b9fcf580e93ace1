/*
 * Orders BuildInfo values solely by their AppManifest; its single shared instance backs
 * BuildInfo.comparator.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest

internal class ItemComparator<T : Any?>() : Comparator<BuildInfo> {
    companion object {
        @JvmField
        val instance: ItemComparator<Any> = ItemComparator()
    }

    override fun compare(lhs: BuildInfo, rhs: BuildInfo): Int {
        // Builds that differ only in channel or paths compare as equal here.
        return AppManifest.Companion.comparator().compare(lhs.getSettings(), rhs.getSettings())
    }
}
