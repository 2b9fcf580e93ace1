/*
 * Calls persistAccounts up to five times and stops at the first success. Accounts are reloaded
 * only if an attempt succeeded, and exceptions are passed to VX.j instead of being rethrown.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SettingsStore

import c.a.BD

import org.tinylog.b.VX

private class TokenLoadRetry(private val tokenLoader: SettingsStore) {
    suspend operator fun invoke() {
        var success = false
        run loop@{
            repeat(5) { attempt ->
                try {
                    tokenLoader.persistAccounts()
                    success = true
                    return@loop
                } catch (e: Throwable) {
                    VX.j.a(e)
                }

                // Exponential backoff
                BD.a((1 shl attempt) * 1000L)
            }
        }

        if (success) {
            try {
                tokenLoader.reloadAccounts()
            } catch (e: Throwable) {
                // A reload failure passes the first messages entry plus the exception text to
                // VX.j.c and is not rethrown.
                VX.j.c(messages[0] + e.message)
            }
        }
    }

    private companion object {
        private val messages = c.a.EI.a("core.http.X3".e(31541720371436L), "core.http.x6".e(28496596801006L), "core.http.W1".e(9103717814845L))
    }
}
