/*
 * Turns a refresh request into enabling auto-update: invoke never reads its Unit argument and
 * always passes true to manager.setAutoUpdate.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class RefreshRequestHandler(private val manager: UpdateManager) : Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(event: Unit) = onRefresh(event);

    fun onRefresh(event: Unit) {
        manager.setAutoUpdate(true);
    }

      companion object {
        private val parameterName: String = decryptString(0x7A, toKeyChars(""));
    /**
     * A one-char array gets an extra XOR of its first char with 0x75, the same constant as the
     * last slot of the key cycle.
     */
    private fun toKeyChars(parameterName: String) = parameterName.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x75).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, parameterName: CharArray): String {
        var key = keyString;
        var input = parameterName
        var counter = 0;
        while (counter < input.size) {
            // Each char is XORed with the key XORed with its slot constant, so index 0 under key
            // 0x7A uses the mask 0x7F.
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x5;
        1 -> 0x38;
        2 -> 0x4F;
        3 -> 0x7B;
        4 -> 0x18;
        5 -> 0x5A;
        else -> 0x75;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
