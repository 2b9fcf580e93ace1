/*
 * A memberless class whose private constructor blocks outside instantiation.
 */
package com.jetbrains.toolbox

class UnusedHolder private constructor()
