package com.jetbrains.toolbox

/**
 * 非空字符串校验
 */
internal object NonNullStringCheck : (String) -> Unit {
    /**
     * 不执行任何操作
     * @param value 传入的字符串
     */
    override fun invoke(value: String) {
    }
}
