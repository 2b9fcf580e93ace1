/*
 * Type with only a private constructor, so nothing outside can instantiate it.
 */
package com.jetbrains.toolbox

class ToolboxHelper private constructor()
