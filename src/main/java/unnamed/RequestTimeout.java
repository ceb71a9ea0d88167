/*
 * Timer task that aborts the ServerRequest it was built for.
 */
package unnamed;

import java.util.TimerTask;

/**
 * 请求超时
 */
public final class RequestTimeout extends TimerTask {
    public final ServerRequest owner;

    RequestTimeout(ServerRequest owner) {
        this.owner = owner;
    }

    /**
     * 设置为中止并关闭请求
     */
    public final void run() {
        // The flag is set before closing, so the read that fails in send reports the timeout text.
        ServerRequest.setAborted(this.owner, true);
        ServerRequest.closeRequest(this.owner);
    }
}
