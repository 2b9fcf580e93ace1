/*
 * Identity function that returns its nullable string argument unchanged, including null.
 */
package com.jetbrains.toolbox

internal object StringIdentity : (String?) -> String? {

    override operator fun invoke(input: String?) = input

}
