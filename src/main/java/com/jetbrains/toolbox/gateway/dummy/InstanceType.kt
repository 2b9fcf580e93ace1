package com.jetbrains.toolbox.gateway.dummy

/**
 * The instance types the dummy page's combo box offers.
 */
enum class InstanceType {
    Big,
}
