package com.pelvavex.settings;

import kotlin.jvm.functions.Function1;

/**
 * Maps each Byte through SignatureByteFormatter. Any other input type fails the cast.
 */
public final class AccountPopupMapper implements Function1 {
    public AccountPopupMapper() {
    }

    @Override
    public final Object invoke(Object obj) {
        return SignatureByteFormatter.INSTANCE.invoke((Byte) obj);
    }
}
