/*
 * Logs out the account whose id action carries, and the cast fails unless action is a
 * SingleStringPayload.
 */
package com.jetbrains.toolbox

class SelfApiRequestLambda(val apiHost: ApiHost, val action: BaseSetting) {
    @Suppress("unused")
    suspend operator fun invoke() {
        apiHost.accountManager.logoutAccount((action as SingleStringPayload).accountId)
    }
}
