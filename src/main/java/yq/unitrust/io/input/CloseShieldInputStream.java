package yq.unitrust.io.input;

import java.io.InputStream;

import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.io.input.ProxyInputStream;

/** 
 * Proxy stream that prevents the underlying input stream from being 
 * closed if {@link #close()} method is called. 
 * <p> 
 * This class is typically used in cases where an input stream needs to 
 * be passed to a component that wants to explicitly close the stream even 
 * if more input would still be available to other components. 
 * 
 */
public class CloseShieldInputStream extends ProxyInputStream { 

	/** 
	 * Creates a proxy that shields the given input stream from being 
	 * closed. 
	 * 
	 * @param in underlying input stream 
	 */
	public CloseShieldInputStream(InputStream in) { 
		// Only this proxy is redirected on close. Whoever created the underlying stream still owns
		// it and must close it.
		super(in); 
	}

	/**
	 * Replaces the underlying input stream with a {@link ClosedInputStream}
	 * sentinel. The original input stream will remain open, but this proxy will
	 * appear closed. 
	 */
	public void close() { 
		in = new ClosedInputStream(); 
	} 
}
