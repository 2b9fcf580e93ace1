/*
 * Calls Zc on the captured resource when invoked, ignoring the Throwable argument and swallowing
 * anything Zc throws.
 */
package com.jetbrains.toolbox

import Za.Zz
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class SilentCloser(private val resource: Zz) : Lambda<Unit>(1), Function1<Throwable?, Unit> {
    override operator fun invoke(e: Throwable?) {
        try {
            resource.Zc()
        } catch (ignored: Throwable) {
        }
    }
}
