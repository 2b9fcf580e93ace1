/*
 * Forwards a license-info change to the update checker: invoke has arity 1, never reads its Unit
 * argument and calls requestCheck with FeedEvent.LICENSE_INFO_CHANGED.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class LicenseInfoChangedHandler(private val checker: UpdateChecker) : Lambda<Unit>(1), Function1<Unit, Unit> {
    override fun invoke(event: Unit) = onLicenseInfoChanged(event);

    fun onLicenseInfoChanged(event: Unit) {
        checker.requestCheck(FeedEvent.LICENSE_INFO_CHANGED);
    }

      companion object {
        private val parameterName: String = decryptString(0x6C, toKeyChars(""));
    /**
     * A one-char array gets an extra XOR of its first char with 0x63, the same constant as the
     * last slot of the key cycle.
     */
    private fun toKeyChars(parameterName: String) = parameterName.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x63).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, parameterName: CharArray): String {
        var key = keyString;
        var input = parameterName
        var counter = 0;
        while (counter < input.size) {
            // Each char is XORed with the key XORed with its slot constant, so index 0 under key
            // 0x6C uses the mask 0x38.
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x54;
        1 -> 0x36;
        2 -> 0xD;
        3 -> 0x74;
        4 -> 0x24;
        5 -> 0x52;
        else -> 0x63;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
