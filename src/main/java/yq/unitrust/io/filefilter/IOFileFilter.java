package yq.unitrust.io.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Joins both JDK filter interfaces so that one object can be passed wherever either one is
 * expected.
 */
public interface IOFileFilter extends FileFilter, FilenameFilter{
    /**
     * Checks to see if the File should be accepted by this filter.
     *
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file);

    /**
     * Checks to see if the File should be accepted by this filter.
     *
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public boolean accept(File dir, String name);
}
