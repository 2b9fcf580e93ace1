package com.jetbrains.toolbox

/** Appends newline to input and returns it */
internal object NewlineAppender : (String) -> CharSequence {

    override fun invoke(input: String): CharSequence {
        return input + '\n'
    }
}
