package app.wireguard.adapter;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.BadConfigException.Location;
import com.wireguard.config.BadConfigException.Reason;
import com.wireguard.config.BadConfigException.Section;

import java.util.function.Supplier;

/**
 * Supplies the syntax error for a config line that is not an attribute; it is built only when
 * get() is called.
 */
public final class SyntaxErrorSupplier implements Supplier {
    // Selects whether the error names the interface or the peer section.
    public final int kind;
    public final CharSequence input;

    /**
     * Arguments come as (input, kind), the reverse order of ConfigLineWriter's (kind, builder).
     */
    public SyntaxErrorSupplier(CharSequence input, int kind) {
        this.kind = kind;
        this.input = input;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        // 0 reports it in the interface section; any other kind in a peer section.
        switch (this.kind) {
            case 0:
                // Every get() makes a new exception, so no instance is shared between callers.
                return new BadConfigException(Section.INTERFACE, Location.TOP_LEVEL, Reason.SYNTAX_ERROR, this.input);
            default:
                return new BadConfigException(Section.PEER, Location.TOP_LEVEL, Reason.SYNTAX_ERROR, this.input);
        }
    }
}
