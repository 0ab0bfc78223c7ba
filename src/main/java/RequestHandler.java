/**
 * What BluetoothServer asks of the program that runs it.
 */
interface RequestHandler {

    /**
     * Called once the Bluetooth service is up (true) or could not be started (false).
     */
    void setReady(boolean ready);

    /**
     * Gets the category name a peer sent; returns the name to send back as XML, or null for
     * nothing.
     */
    String processRequest(String name);
}
