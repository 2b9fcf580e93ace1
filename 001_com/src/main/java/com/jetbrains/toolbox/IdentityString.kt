/*
 * Mapping function that returns its nullable string argument unchanged.
 */
package com.jetbrains.toolbox

object IdentityString : Function1<String?, String?> {
    override fun invoke(str: String?): String? {
        return str
    }
}
