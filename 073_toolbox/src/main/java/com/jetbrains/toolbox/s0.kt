/*
 * Asks the owner's scheduler to run one update check.
 */
package com.jetbrains.toolbox

import c.a.Bv
import kotlin.jvm.internal.Ref

internal suspend fun Bv.tokenRefreshLambda(
    owner: AutoUpdateProgressCoroutine<*>,
    ref: Ref.ObjectRef<ItemModel>,
    auth: ProgressController
) {
    // Uses the item held in ref at the moment of the call.
    owner.scheduler.runUpdateCheck(ref.element, auth)
}
