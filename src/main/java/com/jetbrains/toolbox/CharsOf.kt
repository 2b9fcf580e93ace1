/*
 * Exposes a function object that turns a string into a lazy sequence of its chars.
 */
package com.jetbrains.toolbox

object CharsOf : (String) -> Sequence<Char> {
    override fun invoke(s: String): Sequence<Char> = s.asSequence()
}
