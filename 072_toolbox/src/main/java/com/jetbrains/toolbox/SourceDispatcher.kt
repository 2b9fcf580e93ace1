/*
 * Sends an AppContext on to the presenter's handlers for removal. dispatch wraps it in a
 * SourceWriter and gives that to presenter.forEachHandler, and SourceWriter.writeTo calls onRemove
 * with it on a Context. b forwards to dispatch.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.vr

internal class SourceDispatcher(val presenter: FeedPresenter) : vr<AppContext, Unit> {

    override fun b(p1: AppContext) {
        this.dispatch(p1)
    }

    fun dispatch(app: AppContext) {
        presenter.forEachHandler(SourceWriter(app))
    }

    companion object {

        private val parameterName = decode(69, mask(""))

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        /**
         * Undoes a XOR in place, where the mask is key xor a salt picked by index mod 7. For key
         * 69 at index 0 the salt is 5, so the mask is 64.
         */
        private fun decode(key: Int, value: CharArray): String {
            var index = 0

            while (true) {
                if (value.size <= index) {
                    return String(value).intern()
                }

                val salt: Int
                when (index % 7) {
                    0 -> salt = 5
                    1 -> salt = 123
                    2 -> salt = 85
                    3 -> salt = 94
                    4 -> salt = 59
                    5 -> salt = 37
                    else -> salt = 34
                }

                value[index] = (value[index].code xor (key xor salt)).toChar()
                ++index
            }
        }
    }
}
