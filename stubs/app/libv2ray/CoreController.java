/* Stand-in for the Xray core (libv2ray, built with gomobile), which no reachable registry serves and which is not rebuilt here. The loop takes a JSON config and a
 * tunnel descriptor, runs until stopped, and counts the bytes it moved per outbound tag: what it
 * reads from the tunnel goes up through the first outbound; nothing comes back down here. */
package libv2ray;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;
    private final Map<String, long[]> traffic = new LinkedHashMap<>();

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new IllegalStateException("core is already running");
        JSONArray outbounds;
        try {
            outbounds = new JSONObject(config).optJSONArray("outbounds");
        } catch (JSONException e) {
            throw new Exception("invalid config: " + e.getMessage());
        }
        traffic.clear();
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            traffic.put(outbounds.getJSONObject(i).optString("tag", "proxy"), new long[2]);
        }
        running = true;
        handler.startup();
        if (!traffic.isEmpty()) readTunnel(tunFd, traffic.values().iterator().next());
    }

    private void readTunnel(int tunFd, long[] counters) throws Exception {
        FileDescriptor fd = new FileDescriptor();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(fd, tunFd);
        Thread reader = new Thread(() -> {
            FileInputStream in = new FileInputStream(fd);
            byte[] packet = new byte[2048];
            try {
                while (running) {
                    int n = in.read(packet);
                    if (n > 0) {
                        synchronized (this) {
                            counters[0] += n;
                        }
                    } else {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the tunnel was closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void stopLoop() {
        if (!running) return;
        running = false;
        handler.shutdown();
    }

    /** Records "tag,uplink|downlink,bytes" joined by ';', counting from the last query. */
    public synchronized String queryAllOutboundTrafficStats() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, long[]> e : traffic.entrySet()) {
            if (out.length() > 0) out.append(';');
            out.append(e.getKey()).append(",uplink,").append(e.getValue()[0]).append(';')
                    .append(e.getKey()).append(",downlink,").append(e.getValue()[1]);
            e.getValue()[0] = 0;
            e.getValue()[1] = 0;
        }
        return out.toString();
    }
}
