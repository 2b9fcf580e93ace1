package com.jetbrains.toolbox

/**
 * Function that returns its nullable string argument unchanged, including null.
 */
internal object StringIdentity : (String?) -> String? {

  override fun invoke(s: String?): String? = s

}
