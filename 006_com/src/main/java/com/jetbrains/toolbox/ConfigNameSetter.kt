/*
 * Function object that passes its stored string to the given config's setHeader.
 */
package com.jetbrains.toolbox

internal class ConfigNameSetter constructor(private val value: String) : (ConfigFile) -> Unit {

    override operator fun invoke(config: ConfigFile) {
        config.setHeader(value)
    }

}
