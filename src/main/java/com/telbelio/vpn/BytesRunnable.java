/*
 * Runnable that passes a stored byte array to its reply callback through MainActivity.replyBytes
 * when run. The callback and the array are fixed at construction.
 */
package com.telbelio.vpn;

import reply.ReplyCallback;

public final class BytesRunnable implements Runnable {
    public final int kind;
    public final ReplyCallback callback;
    public final byte[] bytes;

    public BytesRunnable(ReplyCallback callback, byte[] bytes, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.bytes = bytes;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind makes the same call with the same arguments, so kind does not change the
        // result.
        switch (this.kind) {
            case 0:
                MainActivity.replyBytes(this.callback, this.bytes);
                break;
            default:
                MainActivity.replyBytes(this.callback, this.bytes);
                break;
        }
    }
}
