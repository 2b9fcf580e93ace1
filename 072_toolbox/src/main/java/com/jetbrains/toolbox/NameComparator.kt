/*
 * Orders extension items by position, then by lowercase release version, then by account label.
 */
package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

private object NameComparator : Comparator<ExtensionItem> {
    override fun compare(a: ExtensionItem, b: ExtensionItem): Int {
        // If position, version and label are all equal, the result is 0, so those items count as
        // equal.
        return if (a.position == b.position) {
            // Versions compare as plain strings, so "1.10" sorts before "1.9".
            val firstVersion = a.currentRelease.version.lowercase(Locale.getDefault())
            val secondVersion = b.currentRelease.version.lowercase(Locale.getDefault())
            if (firstVersion == secondVersion)
                if (a.isEnabled && b.isEnabled) {
                    a.accountLabel.compareTo(b.accountLabel)
                } else a.accountLabel.compareTo(b.accountLabel)
            else firstVersion.compareTo(secondVersion)
        } else {
            a.position.compareTo(b.position)
        }
    }
}
