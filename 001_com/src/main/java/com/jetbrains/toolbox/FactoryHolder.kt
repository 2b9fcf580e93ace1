/*
 * Forwards each getFactory call to Factory.getInstance and returns its result.
 */
package com.jetbrains.toolbox

class FactoryHolder private constructor() {
    fun getFactory(): Factory {
        return Factory.getInstance()
    }
}
