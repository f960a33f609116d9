/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the view Flutter draws into; it shows
 * nothing here. */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterView extends View {
    public FlutterView(Context context) {
        super(context);
    }
}
