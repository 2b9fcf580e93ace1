/*
 * Turns the launch option values into a list and dispatches it to the listener taken from the
 * holder.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.SelfApi
import kotlin.b.o7
import kotlin.jvm.internal.y1

internal suspend fun processList(source: LaunchOptions, holder: y1<*>) {
    val list = o7.j(source.getValues())
    (holder.a as SelfApi).let { listener -> ApiRequestFactory.dispatchArgs(list, listener) }
}
