/*
 * Distinguishes a main application instance from a secondary one.
 */
package com.jetbrains.toolbox

enum class AppFlavor { MainInstance, SecondaryInstance }
