/*
 * Returns its argument unchanged, and null stays null.
 */
package com.jetbrains.toolbox

private object StringIdentity : (String?) -> String? {
    override fun invoke(s: String?): String? = s
}
