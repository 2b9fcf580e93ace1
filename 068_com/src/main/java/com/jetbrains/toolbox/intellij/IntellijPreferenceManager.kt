/*
 * Saves or clears the account uid and id token together in PreferenceStore, under the keys given
 * by accountUidKey and idTokenKey.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.PreferenceStore

class IntellijPreferenceManager {
    fun setIntelliJUserId(accountUid: String, idToken: String) {
        PreferenceStore.put(PreferenceStore.accountUidKey(), accountUid)
        PreferenceStore.put(PreferenceStore.idTokenKey(), idToken)
    }

    fun removeIntelliJUserId() {
        PreferenceStore.remove(PreferenceStore.accountUidKey())
        PreferenceStore.remove(PreferenceStore.idTokenKey())
    }
}
