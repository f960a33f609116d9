/* Stand-in for the Xray core (libv2ray, built with gomobile), which no reachable registry serves and which is not rebuilt here: the callbacks the core makes. */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
