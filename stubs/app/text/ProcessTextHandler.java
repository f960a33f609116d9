/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the process-text plugin. A request
 * starts the named ACTION_PROCESS_TEXT activity for result and keeps the reply under its request
 * code until the activity result arrives. */
package text;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import bridge.MethodCall;

import java.util.HashMap;
import java.util.List;

import reply.ReplyCallback;

import util.MatchResultWrapper;

public final class ProcessTextHandler {
    public final MatchResultWrapper channel;
    public final HashMap<Integer, ReplyCallback> pendingResults = new HashMap<>();
    public Activity activity;

    public ProcessTextHandler(MatchResultWrapper channel) {
        this.channel = channel;
        channel.handler = this;
    }

    /** "ProcessText.processTextAction" with the arguments [activity name, text, read-only]. */
    public void onMethodCall(MethodCall call, ReplyCallback result) {
        if (!"ProcessText.processTextAction".equals(call.method) || !(call.arguments instanceof List)) {
            result.error("notImplemented", call.method);
            return;
        }
        List<?> args = (List<?>) call.arguments;
        Intent query = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        for (ResolveInfo info : channel.packageManager.queryIntentActivities(query, 0)) {
            if (info.activityInfo.name.equals(args.get(0)) && activity != null) {
                Intent intent = new Intent(query).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .putExtra(Intent.EXTRA_PROCESS_TEXT, (String) args.get(1))
                        .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, Boolean.TRUE.equals(args.get(2)));
                int requestCode = intent.hashCode() & 0xFFFF;
                pendingResults.put(requestCode, result);
                activity.startActivityForResult(intent, requestCode);
                return;
            }
        }
        result.error("error", "no process-text activity " + args.get(0));
    }
}
