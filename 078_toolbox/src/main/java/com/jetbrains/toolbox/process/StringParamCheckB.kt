/*
 * Function object that passes the fileStr it receives to checkParameter, which returns Unit.
 */
package com.jetbrains.toolbox.process

private object StringParamCheckB : (String) -> Unit {
    override fun invoke(fileStr: String) = checkParameter(fileStr)

    fun checkParameter(fileStr: String): Unit {}
}
