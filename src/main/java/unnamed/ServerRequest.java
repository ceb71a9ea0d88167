/*
 * Posts a form-encoded body to a fixed URL and passes the decoded reply to registered listeners.
 * Callers add listeners, call configure, then send. send opens the connection, writes the body
 * under a 30-second timer, reads a decimal length ended by byte 31, reads that many bytes, gunzips
 * them and starts one delivery thread per listener. Failures go through reportError, which sets
 * the midlet's shared error state, shows the message according to mode and closes the connection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

import speedalert.SpeedAlert;

/**
 * 向服务器发送 POST 请求
 */
public final class ServerRequest {
    private HttpConnection connection = null;     // 连接
    private InputStream inputStream = null;       // 读取流
    private OutputStream outputStream = null;     // 写入流
    private ByteArrayOutputStream buffer = null;  // 缓存流
    private Vector listeners;                     // 回调监听列表
    public String url = "";                       // 请求地址

    private SpeedAlert alert;
    private String sessionId;
    private String body;
    private String contentLength;
    private byte[] payload;
    private int payloadLength;
    private int lastByte;
    private Timer timeoutTimer;
    /**
     * Written by the timer thread through setAborted and read by the loop in send; cleared by
     * startTimeout and by reportError.
     */
    private boolean aborted;                      // 请求是否已中止
    private boolean toggle;                       // 传给监听者的标志
    private String queryString;
    private String sessionSuffix;
    /**
     * Set by configure and passed unchanged to listeners and to reportError, where modes 1 and 4
     * get their own handling.
     */
    private int mode;

    /**
     * 构造方法
     */
    public ServerRequest(SpeedAlert midlet, String url) {
        this.listeners = new Vector();
        this.url = url;
        this.alert = midlet;
    }

    /**
     * 添加回调监听
     */
    public final void addListener(ServerMessenger listener) {
        // Uses the same lock as notifyListeners, so a listener added during delivery waits until
        // the enumeration ends.
        synchronized (this.listeners) {
            this.listeners.addElement(listener);
        }
    }

    /**
     * 通知事件回调
     *
     * @param responseData 响应数据
     * @param mode         模式
     * @param toggle       the toggleFlag value the request was sent with
     */
    private void notifyListeners(byte[] responseData, int mode, boolean toggle) {
        synchronized (this.listeners) {
            Enumeration enumeration = this.listeners.elements();
            while (enumeration.hasMoreElements()) {
                // If a listener's thread fails to start, that listener is skipped and the rest
                // still get the data.
                try {
                    // Each listener runs handleResponse on its own thread, so a slow listener
                    // neither holds the lock nor delays send; all of them share one array.
                    DeliveryThread thread = new DeliveryThread(
                            this,
                            (ServerMessenger) enumeration.nextElement(),
                            responseData, mode, toggle
                    );
                    thread.start();
                } catch (Exception ee) {
                }
            }
        }

    }

    /**
     * 打开连接
     * @throws IOException 连接异常
     */
    private synchronized void openConnection() throws IOException {
        try {
            this.queryString = "";
            // Once a failed decompression turns gzip off, every later request asks for plain text
            // with ?gz=0.
            if (!SpeedAlert.gzipEnabled) {
                this.queryString = "?gz=0";
            }

            // 读取会话ID，使用后清除
            this.sessionId = SpeedAlert.sessionId;
            this.sessionSuffix = "";
            // The shared session id is used once: it is cleared after being added, so only the
            // next request carries it; with gzip off and id 42 the URL ends in
            // ?gz=0;jsessionid=42.
            if (this.sessionId != null && this.sessionId.length() > 0) {
                this.sessionSuffix = ";jsessionid=" + this.sessionId;
                SpeedAlert.sessionId = null;
            }
            // 打开连接
            String targetUrl = this.url + this.queryString + this.sessionSuffix;
            this.connection = (HttpConnection) Connector.open(targetUrl);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded; charset=ISO-8859-1");
            this.connection.setRequestProperty("Connection", "close");
        } catch (ConnectionNotFoundException cnfe) {
            // ConnectionNotFoundException must be caught before its superclass IOException; each
            // branch picks a localized message by langIndex, and reportError also closes the
            // connection and clears it.
            reportError(Strings.errorPrefix[SpeedAlert.langIndex] + " " +
                    Strings.notFoundMessage[SpeedAlert.langIndex], this.mode);
        } catch (IOException ioe) {
            reportError(Strings.errorPrefix[SpeedAlert.langIndex] + " " +
                    Strings.connectionMessage[SpeedAlert.langIndex], this.mode);
        } catch (SecurityException se) {
            reportError(Strings.errorPrefix[SpeedAlert.langIndex] + " " +
                    Strings.securityMessage[SpeedAlert.langIndex], this.mode);
        } catch (Exception e) {
            reportError(Strings.errorPrefix[SpeedAlert.langIndex] + " " +
                    Strings.connectionMessage[SpeedAlert.langIndex], this.mode);
        }
    }

    /**
     * 关闭连接和流，不抛出错误
     * Not synchronized, so that the timeout can close the streams while send holds the monitor
     * and a blocked read or write fails.
     */
    private void closeConnection() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            if (this.buffer != null) {
                this.buffer.close();
            }
        } catch (Exception ioe) {
        }
        // Nulling lets a second close from the timer or send do nothing, and lets send see a
        // failed open.
        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }

    /**
     * 设置请求内容、模式和标志
     */
    public final void configure(String body, int mode, boolean toggle) {
        // Must be called before send; a null body makes getBytes throw, and send then reports a
        // generic connection error.
        this.body = body;
        this.mode = mode;
        this.toggle = toggle;
    }

    /**
     * 执行发送
     */
    public final synchronized void send() {
        try {
            this.openConnection();
            // openConnection has reported its own error and left no connection
            if (this.connection == null) {
                return;
            }
            byte[] data = this.body.getBytes();

            this.connection.setRequestProperty("Content-Length",
                    "" + data.length);

            int responseCode = 0;
            this.outputStream = this.connection.openOutputStream();
            // The timer starts only after the output stream is open, so Connector.open and header
            // setup are not limited by it.
            this.startTimeout();
            this.outputStream.write(data);
            // getResponseCode sends the request and blocks for the reply; if the timer closes the
            // connection meanwhile it throws, and the catch reports the abort text.
            if ((responseCode = this.connection.getResponseCode()) == 200) {
                // 获取输入流
                this.inputStream = this.connection.openInputStream();

                // 读取长度数字，直到字节 31
                this.contentLength = "";
                this.payloadLength = 0;
                this.lastByte = 0;
                // Non-digit bytes before the separator are dropped; for the bytes '1', '2', 31 the
                // length is 12. End of stream or an abort throws instead of looping.
                while (!this.aborted
                        && (this.lastByte = this.inputStream.read()) != 31) {
                    if (this.lastByte >= '0' && this.lastByte <= '9') {
                        this.contentLength += (char) this.lastByte;
                    }

                    // the body ended before the separator
                    if (this.aborted || this.lastByte == -1) {
                        throw new Exception();
                    }
                }

                if (!this.contentLength.equals("")) {
                    // Too many digits make parseInt throw NumberFormatException, which the outer
                    // catch reports as a connection error.
                    this.payloadLength = Integer.parseInt(this.contentLength);
                    long declaredLength = this.connection.getLength();
                    // getLength returns -1 without a Content-Length header, so the check runs only
                    // for a known length; that length also counts the prefix, so it is only an
                    // upper bound.
                    if (declaredLength >= 0 && this.payloadLength > declaredLength) {
                        throw new Exception();
                    }

                    // 读取字节
                    this.payload = readPayload(this.inputStream, this.payloadLength);

                    try {
                        // Gzip 解压
                        byte[] responseData = Gzip.decompress(this.payload);

                        // 通知监听者
                        this.notifyListeners(responseData, this.mode, this.toggle);
                    } catch (Exception ioe) {
                        // 遇到错误，以纯文本请求
                        SpeedAlert.gzipEnabled = false;
                        // Rethrowing sends control to the outer catch, which reports the failure;
                        // the flag change affects only later requests.
                        throw new Exception();
                    }
                } else {
                    this.reportError(
                            Strings.responseMessage[SpeedAlert.langIndex]
                                    + "Response unreadable", this.mode);
                }
            } else {
                this.reportError(Strings.responseMessage[SpeedAlert.langIndex]
                        + "Response code HTTP " + responseCode, this.mode);

            }

            // The success and non-200 paths end here; closing again after reportError's own close
            // does nothing, since the fields are null.
            this.cancelTimeout();
            this.closeConnection();
        } catch (Exception e) {
            // Cancelling first stops the timer from firing while the error is shown; reportError
            // closes the connection.
            this.cancelTimeout();
            this.reportError(Strings.errorPrefix[SpeedAlert.langIndex] + " " +
                    Strings.connectionMessage[SpeedAlert.langIndex], this.mode);
        }

    }

    /**
     * 确保从流中读取指定字节数
     */
    private static void readFully(InputStream in, byte[] b) throws Exception {
        // Loops because read may return fewer bytes than asked, and throws if the stream ends
        // before b is full.
        int off = 0;
        while (off < b.length) {
            int result = in.read(b, off, b.length - off);
            if (result == -1) {
                throw new Exception("Input stream closed");
            }
            off += result;
        }
    }

    /**
     * 按实际收到的数据逐块读取指定字节数
     */
    private static byte[] readPayload(InputStream in, int length) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The chunk array holds at most 4096 bytes and the output grows only as data arrives; a
        // length of 12 uses a 12-byte chunk, and a length of 0 returns an empty array.
        byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int result = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (result == -1) {
                throw new Exception("Input stream closed");
            }
            out.write(chunk, 0, result);
            remaining -= result;
        }
        return out.toByteArray();
    }

    /**
     * 启动请求超时计时器（30秒）
     */
    private void startTimeout() {
        // Cleared before scheduling so that an abort left from an earlier request cannot end this
        // one.
        this.aborted = false;
        this.cancelTimeout();
        // A new Timer is made each time because a cancelled Timer cannot schedule again.
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new RequestTimeout(this), 30000L);
    }

    /**
     * 取消之前计划的TimerTask任务，如有
     */
    private void cancelTimeout() {
        try {
            // Before the first startTimeout there is no timer; the exception from that call is
            // swallowed, as is any from cancel.
            this.timeoutTimer.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * 错误报告，根据模式显示错误
     */
    private void reportError(String message, int mode) {
        SpeedAlert.errorState = true;

        // 默认类型
        String alertButton = "exit";

        // 超时
        if (this.aborted) {
            message = Strings.abortedMessage[SpeedAlert.langIndex];
            this.aborted = false;
        }
        if (mode == 1) {
            SpeedAlert.errorText = message;
            this.alert.onLoadError();
        } else {
            // While a load is pending, modes other than 1 only show the alert with the exit
            // button; otherwise mode 4 gets a finrep button, and other modes first save a failed
            // update with the toggle flag.
            if (!SpeedAlert.pendingLoad) {
                if (mode == 4) {
                    alertButton = "finrep";
                } else {
                    this.alert.locationStore.saveLastUpdate(
                            false, false, false, true, this.toggle
                    );
                }
            }
            this.alert.showAlert(
                    message, Strings.alertTitle[SpeedAlert.langIndex],
                    AlertType.ERROR, false, alertButton,
                    null, null
            );

        }

        // 关闭连接和流
        this.closeConnection();
    }

    /**
     * 设置中止标志
     */
    public static void setAborted(ServerRequest request, boolean aborted) {
        request.aborted = aborted;
    }

    /**
     * 关闭请求的连接和流
     */
    public static void closeRequest(ServerRequest request) {
        // Lets RequestTimeout reach the private close from its own thread.
        request.closeConnection();
    }
}
