/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.jetbrains.toolbox

class DefaultHolder {
    companion object
}
