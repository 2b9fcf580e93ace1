/*
 * Declares an empty class whose only member is an unnamed companion object.
 */
package com.jetbrains.toolbox

class Registry {
    companion object
}
