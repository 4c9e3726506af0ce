package unlimited.fc.client.common;

/**
 * The settings a transfer is given; the transfer keeps them for its callers (getSettings).
 */
public class TransferSettings {
}
