package com.jetbrains.toolbox

/**
 * Declares a class with no members and an empty companion object.
 */
class Defaults {
    companion object
}
