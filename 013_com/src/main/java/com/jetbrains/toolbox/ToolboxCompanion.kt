/*
 * Declares an abstract class with only an empty companion object.
 */
package com.jetbrains.toolbox

abstract class ToolboxCompanion {
    companion object
}
