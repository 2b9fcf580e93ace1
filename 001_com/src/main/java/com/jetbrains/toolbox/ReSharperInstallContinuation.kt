@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "ReSharperInstaller.kt",
    l = [291, 329],
    i = [0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1],
    s = ["L$0", "L$1", "Z$0", "L$2", "L$0", "L$1", "Z$0", "L$2", "L$3", "L$4", "L$5", "L$6", "L$7"],
    n = [
        "this", "item", "activate", "resharperData", "this", "item", "activate", "resharperData", "hive",
        "installerExe", "currentActivatedBuild", "installerArguments", "buildToActivate"
    ],
    m = "callReSharperInstallerWithoutProgress",
    c = "com.jetbrains.toolbox.ei"
)
internal class ReSharperInstallContinuation(
    val that: ItemInstaller2,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var installer: Any? = null
    var item: Any? = null
    var resharperData: Any? = null
    var hive: Any? = null
    var installerExe: Any? = null
    var currentActivatedBuild: Any? = null
    var installerArguments: Any? = null
    var buildToActivate: Any? = null
    /**
     * A primitive field for the Z$0 slot, so the flag is kept without boxing.
     */
    var activate: Boolean = false

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return that.callReSharperInstallerWithoutProgress(null, false, this)
    }
}
