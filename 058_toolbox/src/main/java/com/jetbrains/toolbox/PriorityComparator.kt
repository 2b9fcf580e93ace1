package com.jetbrains.toolbox

import java.util.Comparator

internal class PriorityComparator : Comparator<ReleaseChannel> {

    /**
     * Compares two [ReleaseChannel] objects based on the order of their latest item.
     * The comparison first uses `getOrder()`.
     * If the orders are identical, it then compares the channels using the built-in [DEFAULT] comparator.
     */
    override fun compare(channel1: ReleaseChannel, channel2: ReleaseChannel): Int {
        val order1 = channel1.latest.getOrder()
        val order2 = channel2.latest.getOrder()

        return if (order1 == order2) {
            // If orders are the same, use the default comparator to break the tie.
            ItemComparators.DEFAULT.compare(channel1.latest, channel2.latest)
        } else {
            // Otherwise, return the comparison based on the order.
            order1 - order2
        }
    }
}
