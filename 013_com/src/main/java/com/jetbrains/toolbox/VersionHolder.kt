/*
 * Returns Version3.getEmpty() on every getVersion call and holds no state.
 */
package com.jetbrains.toolbox

class VersionHolder {

    fun getVersion(): Version3 {
        return Version3.getEmpty()
    }

}
