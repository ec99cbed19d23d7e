/*
 * Formats one byte as two lowercase hex digits; byte -1 gives "ff".
 */
package com.pelvavex.settings

private object SignatureByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence {
        return "%02x".format(it)
    }
}
