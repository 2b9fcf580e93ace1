package com.jetbrains.toolbox

internal class StringArgAction(private val `value`: String) : Function1<com.jetbrains.toolbox.VmOptions, kotlin.Unit> {
      override operator fun invoke(vmOptions: com.jetbrains.toolbox.VmOptions): kotlin.Unit  = execute(vmOptions)

    /**
     * Sets this instance's String [value] as the first line of this [VmOptions].
     */
    public fun execute(options: VmOptions) {
        options.setFirstLine(value)
    }
}
