package com.pelvavex.settings;

import kotlin.jvm.functions.Function1;

/**
 * Maps each Byte through formatHexByte. Any other input type fails the cast.
 */
public final class AccountPopupMapper implements Function1 {
    public AccountPopupMapper() {
    }

    @Override
    public final Object invoke(Object obj) {
        return MainActivity$showAccountPopup$1$1.formatHexByte((Byte) obj);
    }
}
