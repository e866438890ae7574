// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// a command client. Command 1 delivers a status message every statusInterval ns (at once, then
// periodically); command 5 delivers the outbound groups on connect and after each URL test.

package io.nekohasekai.libbox;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Attaches to the command server held in Libbox.server within the same process. A client without a
 * handler only records that server and never registers with it. With a handler, command 1 polls
 * the traffic totals (always zero here) on a daemon timer every statusInterval ns, or every second
 * if that is unset. Command 5 pushes the groups on connect and after each urlTest.
 */
public class CommandClient {
    private static final int COMMAND_STATUS = 1;
    private static final int COMMAND_GROUP = 5;
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile CommandServer server;
    private ScheduledExecutorService timer;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer current = Libbox.server;
        if (current == null) throw new Exception("command server is not running");
        server = current;
        if (handler == null) return;
        current.clients.add(this);
        handler.connected();
        if (options.command == COMMAND_STATUS) {
            long interval = options.statusInterval > 0 ? options.statusInterval : 1_000_000_000L;
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "libbox-status");
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleAtFixedRate(this::sendStatus, 0L, interval, TimeUnit.NANOSECONDS);
        } else if (options.command == COMMAND_GROUP) {
            sendGroups();
        }
    }

    public void disconnect() throws Exception {
        if (timer != null) timer.shutdownNow();
        CommandServer current = server;
        if (current != null) current.clients.remove(this);
        server = null;
    }

    public void urlTest(String groupTag) throws Exception {
        CommandServer current = Libbox.server;
        BoxService service = current == null ? null : current.service;
        if (service == null) throw new Exception("service is not running");
        service.urlTest(groupTag);
        current.sendGroups();
    }

    void drop(String message) {
        try {
            disconnect();
        } catch (Exception ignored) {
        }
        handler.disconnected(message);
    }

    private void sendStatus() {
        CommandServer current = server;
        BoxService service = current == null ? null : current.service;
        if (service == null) return;
        StatusMessage status = new StatusMessage();
        status.trafficAvailable = true;
        status.uplinkTotal = service.uplinkTotal;
        status.downlinkTotal = service.downlinkTotal;
        handler.writeStatus(status);
    }

    void sendGroups() {
        CommandServer current = server;
        BoxService service = current == null ? null : current.service;
        if (service != null && options.command == COMMAND_GROUP) handler.writeGroups(service.groups());
    }
}
