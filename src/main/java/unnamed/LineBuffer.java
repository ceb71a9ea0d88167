package unnamed;

/**
* A synchronized string buffer that helps you read received data a line at a time.
*/
public final class LineBuffer {

    private StringBuffer buffer;
    private static int MAX_MARKERS = 8;  // maximum allowed '$' before flushing

    public LineBuffer() {
        buffer = new StringBuffer();
    }

    /**
     * More than 8 '$' already buffered clears the whole buffer before appending. Each byte becomes
     * one char, so bytes 0x80 and up sign-extend to chars 0xFF80 to 0xFFFF.
     */
    public final void append(byte[] bytes, int num) {
        synchronized ( buffer) {
            if (countMarkers() > MAX_MARKERS) { 
                buffer.delete(0, buffer.length());
            }
            for (int i = 0; i < num; i++) {
                buffer.append((char) bytes[i]);
            }
        }
    }

    /** Returns true if the buffer holds at least one complete line */ 
    public final boolean hasLine() {
        boolean lineExists = false;
        synchronized (buffer) {
            String str = buffer.toString();
            int idx = str.indexOf('\n');
            lineExists = (idx >= 0);
        }
        return lineExists;
    }

    private int countMarkers() {
        synchronized ( buffer ) {
            int numMarkers = 0;
            for (int i = 0; i < buffer.length(); i++) {
                if (buffer.charAt(i) == '$') {
                    numMarkers++;
                }
            }
            return numMarkers;
        }
    }

    /**
     * Call only after hasLine returns true; without a newline, substring throws. The line excludes
     * the '\n' but keeps any '\r'.
     */
    public final String readLine() {

        synchronized (buffer) {
            int idx = buffer.toString().indexOf('\n');
            String  line = buffer.toString().substring(0, idx);

            buffer.delete(0, idx+1);
            return line;
        }
    }

}
