/*
 * Holds one build info string, assigned at initialization; outside code can read it but never set
 * it.
 */
package com.jetbrains.toolbox

object BuildInfo {
    var info = ""
        private set
    init {
        info = ""
    }
}
