/*
 * Supplies Version2.zero as the default instance; instances cannot be created from outside.
 */
package com.jetbrains.toolbox

class DefaultProvider private constructor() {
    fun getDefaultInstance(): Version2 {
        return Version2.zero
    }
}
