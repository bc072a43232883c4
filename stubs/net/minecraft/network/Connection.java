// Stand-in for Minecraft's Connection: only the remote address; nothing is sent.
package net.minecraft.network;

import java.net.SocketAddress;

public final class Connection {
    private final SocketAddress remoteAddress;

    public Connection(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
