package app.wireguard.adapter;

import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.util.function.Supplier;

/**
 * Parsing is deferred until get() is called, so a parse failure surfaces there, not at
 * construction.
 */
public final class ConfigGetterSupplier implements Supplier {
    // Selects whether get() parses an interface or a peer section.
    public final int classId;
    public final CharSequence input;

    public ConfigGetterSupplier(CharSequence charSequence, int i) {
        this.classId = i;
        this.input = charSequence;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        // 0 parses the input as an interface; any other classId parses it as a peer.
        switch (this.classId) {
            case 0:
                return Interface.c(this.input);
            default:
                return Peer.c(this.input);
        }
    }
}
