/*
 * Runnable that passes a stored list to its reply callback through MainActivity.replyList when
 * run.
 */
package com.telbelio.vpn;

import java.util.List;

import reply.ReplyCallback;

public final class ListRunnable implements Runnable {
    public final int kind;
    public final ReplyCallback callback;
    public final List items;

    public ListRunnable(ReplyCallback callback, List items, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.items = items;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind makes the same call, so kind does not change the result.
        switch (this.kind) {
            case 0:
                MainActivity.replyList(this.callback, this.items);
                break;
            default:
                MainActivity.replyList(this.callback, this.items);
                break;
        }
    }
}
