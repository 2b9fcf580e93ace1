/*
 * Empty class whose empty companion object can serve as a receiver for extension functions.
 */
package com.jetbrains.toolbox

class Utils {
    companion object
}
