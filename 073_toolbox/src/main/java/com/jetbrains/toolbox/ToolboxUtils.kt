/*
 * Declares ToolboxUtils with a private constructor, so it cannot be instantiated from outside.
 */
package com.jetbrains.toolbox

class ToolboxUtils private constructor()
{
}
