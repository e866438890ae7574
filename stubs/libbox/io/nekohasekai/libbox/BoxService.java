// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// the running core for one config. It moves no packets; it keeps the config's outbound groups and the
// results of URL tests, which measure a real TCP connect to each member's server and server_port.

package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
    private static final int URL_TEST_TIMEOUT_MS = 5_000;
    private final JSONObject config;
    private final PlatformInterface platform;
    /** The stand-in moves no packets, so it has no use for the default interface it is told about. */
    private final InterfaceUpdateListener interfaceListener = (name, index, expensive, constrained) -> { };
    /** Tag to {delay ms, test time ms}; a failed test removes the entry. */
    private final Map<String, long[]> urlTests = new ConcurrentHashMap<>();
    /** Bytes moved through the tunnel: none, since the stand-in moves no packets. */
    final long uplinkTotal = 0L;
    final long downlinkTotal = 0L;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) platform.openTun(new TunOptions());
        }
        platform.startDefaultInterfaceMonitor(interfaceListener);
        platform.writeLog("libbox stand-in started (no packets are moved)");
    }

    public void close() throws Exception {
        platform.closeDefaultInterfaceMonitor(interfaceListener);
        platform.writeLog("libbox stand-in closed");
    }

    private JSONObject outbound(String tag) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && tag.equals(outbound.optString("tag"))) return outbound;
        }
        return null;
    }

    private static boolean isGroup(JSONObject outbound) {
        String type = outbound.optString("type");
        return "selector".equals(type) || "urltest".equals(type);
    }

    /** Tests every member of the group at once and returns when all have answered or timed out. */
    void urlTest(String groupTag) throws Exception {
        JSONObject group = outbound(groupTag);
        if (group == null || !isGroup(group)) throw new Exception("outbound group not found: " + groupTag);
        JSONArray members = group.optJSONArray("outbounds");
        List<Thread> probes = new ArrayList<>();
        for (int i = 0; members != null && i < members.length(); i++) {
            String tag = members.optString(i);
            JSONObject member = outbound(tag);
            if (member == null || member.optString("server").isEmpty()) continue;
            Thread probe = new Thread(() -> probe(tag, member.optString("server"), member.optInt("server_port", 443)));
            probe.setDaemon(true);
            probe.start();
            probes.add(probe);
        }
        for (Thread probe : probes) probe.join();
    }

    private void probe(String tag, String server, int port) {
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server, port), URL_TEST_TIMEOUT_MS);
            long delay = Math.max(1L, (System.nanoTime() - started) / 1_000_000L);
            urlTests.put(tag, new long[] {delay, System.currentTimeMillis()});
        } catch (IOException | IllegalArgumentException e) {
            urlTests.remove(tag);
        }
    }

    /** The config's selector and urltest groups; a urltest selects its fastest tested member. */
    OutboundGroupIterator groups() {
        List<OutboundGroup> groups = new ArrayList<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !isGroup(outbound)) continue;
            OutboundGroup group = new OutboundGroup();
            group.tag = outbound.optString("tag");
            List<OutboundGroupItem> items = new ArrayList<>();
            OutboundGroupItem fastest = null;
            JSONArray members = outbound.optJSONArray("outbounds");
            for (int j = 0; members != null && j < members.length(); j++) {
                OutboundGroupItem item = new OutboundGroupItem();
                item.tag = members.optString(j);
                long[] test = urlTests.get(item.tag);
                if (test != null) {
                    item.urlTestDelay = (int) test[0];
                    item.urlTestTime = test[1];
                    if (fastest == null || item.urlTestDelay < fastest.urlTestDelay) fastest = item;
                }
                items.add(item);
            }
            String first = items.isEmpty() ? "" : items.get(0).tag;
            group.selected = "urltest".equals(outbound.optString("type"))
                ? (fastest != null ? fastest.tag : first)
                : outbound.optString("default", first);
            Iterator<OutboundGroupItem> itemIterator = items.iterator();
            group.items = new OutboundGroupItemIterator() {
                public boolean hasNext() { return itemIterator.hasNext(); }
                public OutboundGroupItem next() { return itemIterator.next(); }
            };
            groups.add(group);
        }
        Iterator<OutboundGroup> groupIterator = groups.iterator();
        return new OutboundGroupIterator() {
            public boolean hasNext() { return groupIterator.hasNext(); }
            public OutboundGroup next() { return groupIterator.next(); }
        };
    }
}
