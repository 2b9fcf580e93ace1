/*
 * Wraps fixed channel settings as a java.util.function.Function, so applying it to any File yields
 * a new ChannelInfo built from the constructor values and false.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ChannelMapper(private val search: Boolean,
                             private val element: File,
                             private val forcePopularIcons: String,
                             private val iconPaddingBottom: String) : Function<File, ChannelInfo> {
    override fun apply(t: File): ChannelInfo {
        return ChannelInfo(search, element, forcePopularIcons, iconPaddingBottom, false)
    }
}
