/*
 * Maps a boxed Byte to hex text: kind 0 calls MainActivity.formatHexByteUpper, and any other kind
 * calls formatHexByte.
 */
package com.telbelio.vpn;

import fn.Mapper;

public final class ByteMessageCodec implements Mapper {
    public final int kind;

    public ByteMessageCodec(int kind) {
        this.kind = kind;
    }

    @Override // fn.Mapper
    public final Object map(Object value) {
        // A value that is not a Byte throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        byte b = (Byte) value;
        switch (this.kind) {
            case 0:
                return MainActivity.formatHexByteUpper(b);
            default:
                return MainActivity.formatHexByte(b);
        }
    }
}
