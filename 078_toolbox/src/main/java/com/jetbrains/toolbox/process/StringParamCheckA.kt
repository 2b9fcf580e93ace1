/*
 * Function object that passes the string it receives to checkParameter, which returns Unit.
 */
package com.jetbrains.toolbox.process

private object StringParamCheckA : (String) -> Unit {
    override fun invoke(str: String) = checkParameter(str)

    fun checkParameter(str: String): Unit {}
}
