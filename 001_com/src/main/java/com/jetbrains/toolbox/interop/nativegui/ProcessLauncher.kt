/*
 * When launch is called, passes the held request, binary table and self API unchanged to
 * handleJsonRequest.
 */
package com.jetbrains.toolbox.interop.nativegui

import app.table.BinaryTable
import c.a.a.Do
import com.jetbrains.toolbox.SelfApi

internal class ProcessLauncher(
    private val request: Do,
    private val table: BinaryTable,
    private val selfApi: SelfApi
) {
    suspend fun launch(): Unit {
        handleJsonRequest(request, table, selfApi)
    }
}
