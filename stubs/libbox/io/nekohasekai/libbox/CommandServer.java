// Stand-in for the sing-box core bindings (io.nekohasekai.libbox, a native library not on Maven Central):
// the command server that command clients connect to; it serves the attached BoxService.

package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandServer {
    volatile BoxService service;
    final List<CommandClient> clients = new CopyOnWriteArrayList<>();

    CommandServer() {
    }

    public void setService(BoxService service) {
        this.service = service;
    }

    public void start() throws Exception {
        Libbox.server = this;
    }

    public void close() throws Exception {
        synchronized (Libbox.class) {
            if (Libbox.server == this) Libbox.server = null;
        }
        for (CommandClient client : clients) client.drop("command server closed");
    }

    void sendGroups() {
        for (CommandClient client : clients) client.sendGroups();
    }
}
