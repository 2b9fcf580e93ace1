/*
 * A two-argument callback that bundles the PackageInfo and the fR value into a Pair and hands it
 * to a() on whatever getErrorEvents returns from the ChannelHolder.
 */
package com.jetbrains.toolbox.interop.bridge

import com.a.a.c.j.fR
import com.jetbrains.toolbox.ChannelHolder
import com.jetbrains.toolbox.PackageInfo
import kotlin.jvm.internal.Lambda

internal class ResultHandler(private val host: ChannelHolder) : Lambda<Unit>(2), (PackageInfo, fR) -> Unit {

override fun invoke(p1: PackageInfo, p2: fR) {
dispatch(p1, p2)
}


fun dispatch(packageInfo: PackageInfo, node: fR) {
host.getErrorEvents().a(packageInfo to node)
}

}
