/*
 * Returns the comparator that ReleaseChannel itself supplies, adding no ordering logic of its own.
 */
package com.jetbrains.toolbox

import java.util.Comparator

class ReleaseChannelComparatorFactory private constructor() {
    fun comparator(): Comparator<ReleaseChannel> {
        return ReleaseChannel.getVersionComparator()
    }
}
