/*
 * Empty internal class whose private constructor blocks outside instantiation.
 */
package com.jetbrains.toolbox

internal class NoInstanceUtils private constructor() {
}
