/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the localization plugin, which keeps the
 * locales of the configuration it is given. */
package localization;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import util.MatchResultWrapper;

public final class LocaleSupport {
    public final Context context;
    public final MatchResultWrapper channel;
    public LocaleList locales;

    public LocaleSupport(Context context, MatchResultWrapper channel) {
        this.context = context;
        this.channel = channel;
    }

    public void applyConfiguration(Configuration configuration) {
        locales = configuration.getLocales();
    }
}
