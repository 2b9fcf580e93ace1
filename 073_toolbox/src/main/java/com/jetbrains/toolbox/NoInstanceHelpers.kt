/*
 * Private constructor blocks outside instantiation; the class declares no members.
 */
package com.jetbrains.toolbox

internal class NoInstanceHelpers private constructor() {
}
