/*
 * Contract for each credential store: an availability probe, plus reading and writing secrets
 * keyed by service and account.
 */
package com.jetbrains.toolbox.keychain

interface PasswordBackend {
    fun isAvailable(): Boolean
    fun readPassword2(service: String, account: String): String?
    fun writePassword2(service: String, account: String, password: String)
}
