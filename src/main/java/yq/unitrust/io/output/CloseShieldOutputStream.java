package yq.unitrust.io.output;

import java.io.OutputStream;

import org.apache.commons.io.output.ClosedOutputStream;
import org.apache.commons.io.output.ProxyOutputStream;

public class CloseShieldOutputStream extends ProxyOutputStream {

    /**
     * @param out OutputStream
     */
    public CloseShieldOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Replaces the underlying output stream with a {@link ClosedOutputStream} instance.
     * The original output stream will remain open, 
     * but other components will be unable to write more output.
     */
    public void close() {
        // The wrapped stream is neither flushed nor closed here, so its owner remains responsible
        // for it.
        out = new ClosedOutputStream();
    }

}
