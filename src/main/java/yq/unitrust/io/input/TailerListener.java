package yq.unitrust.io.input;

import org.apache.commons.io.input.Tailer;

/**
 * Callbacks for a Tailer. init runs before the tailer starts, and exceptions from tailing are
 * passed to handle(Exception) instead of being thrown.
 */
public interface TailerListener extends org.apache.commons.io.input.TailerListener {

    /**
     * This method is called by the {@link Tailer} before the
     * {@link Tailer#run} method is called.
     * <p>
     * This method should not be called by a client.
     *
     * @param tailer the tailer
     */
    void init(Tailer tailer);

    /**
     * This method is called when the file being tailed can not be found.
     *
     * <p>
     * This method will not be called again until <em>after</em> the file is
     * found and {@link #fileRotated()} method has been called.
     */
    void fileNotFound();

    /**
     * This method is called when the file being tailed has been rotated.
     * <p>
     * Note: This method will not be called if the file being tailed is not found
     *
     * <p>
     * This method will not be called again until <em>after</em> the end of the file is detected
     */
    void fileRotated();

     /**
     * Handles a line from a Tailer.
     * <p>
     * This method is called for each new line added to the tailed file.
     *
     * @param line the line.
     */
    void handle(String line);

    /**
     * Handles an Exception .
     * This method is called if an exception occurs while tailing the file.
     *
     * @param ex the exception.
     */
    void handle(Exception ex);

}
