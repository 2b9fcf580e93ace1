/*
 * Given a FileHolder, hands the manager's notifyListeners an ActionRunner2 that calls dispatch
 * with that holder on any listener it is applied to.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class SelectionForwarder(private val manager: UpdateManager) : Lambda<Unit>(1), Function1<FileHolder, Unit> {

    override fun invoke(holder: FileHolder) {
        manager.notifyListeners(ActionRunner2(holder))
    }
}
