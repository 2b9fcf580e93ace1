/*
 * Replaces an account by id in a shared state flow, retrying until the change is applied without
 * overwriting a concurrent update.
 */
@file:JvmName("AccountManagerImplKt")

package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.MutableStateFlow

// Removes any account with the same id and appends the updated one
fun <TAccount : Account> MutableStateFlow<List<TAccount>>.updateInPlace(updatedAccount: TAccount): MutableStateFlow<List<TAccount>> {
    while (true) {
        val prevValue = value
        val oldList = prevValue.filter {
            if (it.id == updatedAccount.id) {
                return@filter false
            }
            true
        }

        // The write succeeds only if no other update has changed the list since prevValue was
        // read; otherwise the loop recomputes from the new value. The updated account always ends
        // up last, and it is appended even when no old entry matched.
        if (compareAndSet(
                prevValue,
                oldList + updatedAccount
            )
        ) {
            break
        }
    }
    return this
}
