/*
 * Pairs sendAnswer, which takes a value of type T, with the suspending awaitAnswered.
 */
package com.jetbrains.toolbox.gateway.ssh

interface DialogDataAnswerPart<T> {
    fun sendAnswer(answer: T)
    suspend fun awaitAnswered()
}
