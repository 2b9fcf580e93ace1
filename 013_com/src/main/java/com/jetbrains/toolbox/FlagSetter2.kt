/*
 * A no-argument callback that holds five values; invoking it sets the shared BooleanRef to true,
 * so code holding the same Ref can tell it has run.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

internal class FlagSetter2 : Lambda<Unit>, Function0<Unit> {

    val installer: PackageInstaller2
    val context: Ref.ObjectRef<*>
    val items: List<*>
    val handler: ConfigWrapper
    val flagRef: Ref.BooleanRef

    constructor(installer: PackageInstaller2,
                context: Ref.ObjectRef<*>,
                items: List<*>,
                handler: ConfigWrapper,
                flagRef: Ref.BooleanRef) : super(0) {
        this.installer = installer
        this.context = context
        this.items = items
        this.handler = handler
        this.flagRef = flagRef
    }

    override fun invoke() {
        setFlag()
    }

    fun setFlag() {
        // The flag is only ever set to true here and never reset, so repeated calls leave it true.
        flagRef.element = true
    }
}
