package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 计数读取器
 * 用于跟踪读取字符数量。
 */
public final class CountingReader extends InputStreamReader {

    /**
     * 已计数字符数
     */
    public long charCount = 0L;

    /**
     * 构造方法
     *
     * @param in          原始输入流
     * @param encoding 编码格式
     * @throws UnsupportedEncodingException 编码异常
     */
    public CountingReader(InputStream in, String encoding)
            throws UnsupportedEncodingException {
        super(in, encoding);
    }

    /**
     * 读取字符并计数
     *
     * @return 读取到的字符
     * @throws IOException 读取异常
     */
    public final int read() throws IOException {
        int c = super.read();
        // The end of the stream (-1) is no character.
        if (c != -1) {
            this.charCount++;
        }
        return c;
    }

    /**
     * 读取缓存并计数
     *
     * @param cbuf 字符数组
     * @param off  从指定偏移开始读取
     * @param len  读取字符长度
     * @return 读取的字符数
     * @throws IOException 读取异常
     */
    public final int read(char[] cbuf, int off, int len) throws IOException {
        // Adds the characters that super.read read; its end marker -1 adds nothing.
        int charsCount = super.read(cbuf, off, len);
        if (charsCount > 0) {
            this.charCount += charsCount;
        }
        return charsCount;
    }

    /**
     * 跳过指定数量的字符
     *
     * @param n 跳过字符数量
     * @return 实际跳过的字符数
     * @throws IOException 读取异常
     */
    public final long skip(long n) throws IOException {
        // Skipped characters count as read, using the number actually skipped rather than n.
        long skipped = super.skip(n);
        this.charCount += skipped;
        return skipped;
    }
}
