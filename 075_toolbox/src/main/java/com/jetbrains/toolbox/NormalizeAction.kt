/*
 * Trims a string, then applies two literal replacements to the trimmed text.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object NormalizeAction : Lambda<String>(1), (String) -> String {

    override fun invoke(s: String) = s.trim().replace("", "").replace("", "")

}
