package unnamed;

/**
 * 回调线程
 *
 */
public final class DeliveryThread extends Thread {
    private ServerMessenger listener;
    private byte[] data;
    private int mode;
    private boolean toggle;

    /**
     * request is not stored. Each instance delivers one response to one listener.
     */
    public DeliveryThread(ServerRequest request, ServerMessenger serverMessenger,
                          byte[] responseData, int mode, boolean toggle) {
        this.listener = serverMessenger;
        this.data = responseData;
        this.mode = mode;
        this.toggle = toggle;
    }

    /**
     * handleResponse runs on this thread, concurrently with other listeners.
     */
    public final void run() {
        this.listener.handleResponse(this.data, this.mode, this.toggle);
    }
}
