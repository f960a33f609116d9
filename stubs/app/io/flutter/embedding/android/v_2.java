/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the view Flutter draws into; it shows
 * nothing here. */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class v_2 extends View {
    public v_2(Context context) {
        super(context);
    }
}
