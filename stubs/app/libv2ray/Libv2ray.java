/* Stand-in for the Xray core (libv2ray, built with gomobile), which no reachable registry serves and which is not rebuilt here. It prepares nothing, and measures an
 * outbound delay by timing a TCP connect to the first outbound server the config names. */
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libv2ray {
    private static volatile String envPath;

    private Libv2ray() {
    }

    public static void initCoreEnv(String path, String key) {
        envPath = path;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Milliseconds to connect to the first outbound server of config, or -1 when it can't. */
    public static long measureOutboundDelay(String config, String testUrl) {
        try {
            JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject settings = outbounds.getJSONObject(i).optJSONObject("settings");
                JSONArray servers = settings == null ? null
                        : settings.has("vnext") ? settings.getJSONArray("vnext") : settings.optJSONArray("servers");
                if (servers == null || servers.length() == 0) continue;
                JSONObject server = servers.getJSONObject(0);
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 5000);
                }
                return Math.max(1, (System.nanoTime() - start) / 1_000_000);
            }
        } catch (Exception e) {
            // not JSON, no server, or no connection
        }
        return -1;
    }
}
