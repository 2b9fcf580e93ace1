/*
 * Orders FeedState values by index, then by current build display name lowercased in the default
 * locale, then by channel id.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator
import java.util.Locale

internal class ItemComparator<T> : Comparator<FeedState> {
    override fun compare(a: FeedState, b: FeedState): Int {
        return if (a.getIndex() == b.getIndex()) {
            val txtCurrentBuildA = a.getCurrentBuild().getDisplayName()
                .lowercase(Locale.getDefault())

            val txtCurrentBuildB = b.getCurrentBuild().getDisplayName()
                .lowercase(Locale.getDefault())

            // Names that match after lowercasing, such as "EAP" and "eap", fall through to the
            // channel id; both branches of the lock check make that same comparison.
            if (txtCurrentBuildA == txtCurrentBuildB) {
                if (a.isChannelLocked() && b.isChannelLocked()) {
                    a.getChannelId().compareTo(b.getChannelId())
                } else {
                    a.getChannelId().compareTo(b.getChannelId())
                }
            } else {
                txtCurrentBuildA.compareTo(txtCurrentBuildB)
            }
        } else {
            a.getIndex().compareTo(b.getIndex())
        }
    }

    companion object {
        /**
         * One shared instance is used; the comparator keeps no state of its own.
         */
        @JvmField
        val instance: ItemComparator<*> = ItemComparator<Any>()
    }
}
