/*
 * Declares an empty class that nothing can construct or subclass.
 */
package com.jetbrains.toolbox

class Placeholder private constructor()
