/*
 * Returns its argument unchanged, null included, as a one-argument function.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object IdentityStringMapper : Lambda<String?>(1), Function1<String?, String?> {

    override operator fun invoke(s: String?): String? {
        return s
    }

}
