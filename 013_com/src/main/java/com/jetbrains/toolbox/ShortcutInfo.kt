/*
 * Holds a shortcut's target location together with the path of its icon file.
 */
package com.jetbrains.toolbox

data class ShortcutInfo(val targetLocation: String, val iconFilePath: String)
