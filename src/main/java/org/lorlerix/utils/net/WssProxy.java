package org.lorlerix.utils.net;

import lombok.Getter;

/**
 * The HTTP proxy of the settings (proxy.host, proxy.port).
 */
@Getter
public class WssProxy {

    private final String host;
    private final int port;

    public WssProxy(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
