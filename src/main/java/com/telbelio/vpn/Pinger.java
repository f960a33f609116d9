/*
 * Measures latency in milliseconds to a server and returns null when no method succeeds. When the
 * engine is "xray" and a non-blank config is given, ping asks XrayProvider and uses that answer
 * with no fallback. Otherwise it resolves the host once and tries, in order, the ping command, a
 * TCP connect and a UDP send, returning the first non-null result. Every probe floors a success at
 * 1, so a measured result is never zero.
 */
package com.telbelio.vpn;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;
import android.os.BaseBundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Pinger {
    public static final Pinger INSTANCE = new Pinger();

    private Pinger() {
    }

    private final Integer icmp(String host) {
        // The system ping binary is tried first, then whichever ping is on the PATH.
        List[] commands = {CollectionsKt.listOf(new String[]{"/system/bin/ping", "-n", "-c", "1", "-W", "2", host}), CollectionsKt.listOf(new String[]{"ping", "-n", "-c", "1", "-w", "2", host})};
        int i = 0;
        List commandList = CollectionsKt.listOf(commands);
        int size = commandList.size();
        while (i < size) {
            try {
                Process start = new ProcessBuilder((List<String>) commandList.get(i)).redirectErrorStream(true).start();
                boolean finished = NotificationHelper.waitForProcess(start);
                InputStream inputStream = start.getInputStream();
                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                String readText;
                try {
                    readText = TextStreamsKt.readText(reader);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                reader.close();
                // When waitForProcess reports false, the output is still read but not parsed. The
                // process is destroyed and the next command is tried.
                if (!finished) {
                    start.destroy();
                } else {
                    Float valueOf = null;
                    // Example: output containing "time=23.7 ms" captures "23.7", which parses to
                    // 23.7f and is truncated to 23. "time=0.45" truncates to 0 and is raised to 1.
                    Pattern compile = Pattern.compile("time[=<]\\s*([0-9.]+)");
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    Matcher matcher = compile.matcher(readText);
                    Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                    String value = matcher.find(0) ? matcher.group(1) : null;
                    if (value != null) {
                        try {
                            // A capture such as "1.2.3" passes the regex but fails parseFloat. It
                            // is ignored, valueOf stays null, and the next command runs.
                            valueOf = Float.valueOf(Float.parseFloat(value));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (valueOf != null) {
                        return Integer.valueOf(Math.max(1, (int) valueOf.floatValue()));
                    }
                }
            } catch (Throwable e) {
                // this command failed; the next one is tried
            }
            i++;
        }
        return null;
    }

    private final Integer realDelay(Context context, String config) {
        BaseBundle reply = XrayProvider.Companion.call(context, "ping", config);
        Integer num = null;
        if (reply != null) {
            // -1 is the default when the reply has no "ms" entry. Any value of zero or below, like
            // a null reply, yields null.
            Integer valueOf = Integer.valueOf(reply.getInt("ms", -1));
            if (valueOf.intValue() > 0) {
                num = valueOf;
            }
        }
        return num;
    }

    private final Integer tcp(String host, int port) {
        // Ports outside 1..65535 skip the probe and give null. udpProbe rejects the same range, so
        // with a bad port ping can only succeed through ICMP.
        if (1 <= port && port < 65536) {
            try {
                long startTime = System.nanoTime();
                Socket socket = new Socket();
                try {
                    socket.setTcpNoDelay(true);
                    // The connect timeout is 2500 ms. A refused or timed-out connect throws and
                    // becomes null below, so only a completed connect is timed.
                    socket.connect(new InetSocketAddress(host, port), 2500);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(socket, e);
                    throw e;
                }
                socket.close();
                // Nanoseconds divided by 1,000,000 give milliseconds. For example, 850,000 ns
                // becomes 0 and is then raised to 1.
                int elapsed = (int) ((System.nanoTime() - startTime) / 1000000);
                return Integer.valueOf(Math.max(1, elapsed));
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    private final String resolve(String host) {
        try {
            // Any lookup failure, including an unknown host, becomes null instead of an exception.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Throwable e) {
            return null;
        }
    }

    private final Integer udpProbe(String host, int port) {
        if (1 <= port && port < 65536) {
            try {
                long startTime = System.nanoTime();
                DatagramSocket datagramSocket = new DatagramSocket();
                try {
                    datagramSocket.setSoTimeout(1200);
                    // This times only the local send of 16 zero bytes. No reply is read, so the
                    // 1200 ms receive timeout never comes into play.
                    datagramSocket.send(new DatagramPacket(new byte[16], 16, InetAddress.getByName(host), port));
                } catch (Throwable e) {
                    CloseableKt.closeFinally(datagramSocket, e);
                    throw e;
                }
                datagramSocket.close();
                int elapsed = (int) ((System.nanoTime() - startTime) / 1000000);
                return Integer.valueOf(Math.max(1, elapsed));
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    public final Integer ping(Context context, String engine, String host, int port, String xrayConfig) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(engine, "engine");
        Intrinsics.checkNotNullParameter(host, "host");
        if (engine.equals("xray") && xrayConfig != null && !StringsKt.isBlank(xrayConfig)) {
            return realDelay(context, xrayConfig);
        }
        // Resolving once lets all three probes target the same address. A failed lookup returns
        // null before any probe runs.
        String resolve = resolve(host);
        if (resolve == null) {
            return null;
        }
        // ICMP goes first. TCP and then UDP run only after the probes before them return null.
        Integer icmp = icmp(resolve);
        if (icmp != null) {
            return icmp;
        }
        Integer tcp = tcp(resolve, port);
        if (tcp != null) {
            return tcp;
        }
        return udpProbe(resolve, port);
    }
}
