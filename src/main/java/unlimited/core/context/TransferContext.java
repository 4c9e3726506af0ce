/*
 * Carries the ConnectionConfig passed to the constructor and hands back that same reference from
 * getConfig; nothing shown replaces it.
 */
package unlimited.core.context;

import unlimited.fc.client.common.ConnectionConfig;

/**
 * What a transfer runs with: the settings of its connection.
 */
public class TransferContext {

    private ConnectionConfig config;

    public TransferContext(ConnectionConfig config) {
        this.config = config;
    }

    public ConnectionConfig getConfig() {
        return config;
    }
}
