/*
 * Declares an empty class whose private constructor prevents outside instantiation.
 */
package com.jetbrains.toolbox

class ToolboxMarker private constructor()
