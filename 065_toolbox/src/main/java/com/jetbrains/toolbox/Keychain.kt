package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

// Delegated property backed by a keychain entry; a missing entry reads as an empty string.
inline fun Keychain.prop(key: String, service: String = "Toolbox") = object :
    ReadWriteProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        fetchFromKeychainBlocking(key, service) ?: ""

    // Assignment blocks the calling thread with runBlocking until saveToKeychain returns, so
    // writes finish before the setter returns, like reads.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = runBlocking {
        saveToKeychain(key, value, service)
    }
}
