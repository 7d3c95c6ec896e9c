package yq.unitrust.io.filefilter;

import java.util.List;

/**
 * A file filter built from a list of other filters. This interface does not fix how the member
 * filters' results are combined; addFileFilter appends at the end of the list.
 */
public interface ConditionalFileFilter {
	
	  /**
     * Adds the specified file filter to the list of file filters at the end of
     * the list.
     * 
     * @param ioFileFilter
     *            the filter to be added
     * @see #addFileFilter(IOFileFilter)
     * @see #removeFileFilter(IOFileFilter)
     * @see #setFileFilters(List)
     */
    void addFileFilter(IOFileFilter ioFileFilter);

    /**
     * Returns this conditional file filter's list of file filters.
     * 
     * @return the file filter list
     * @see #addFileFilter(IOFileFilter)
     * @see #removeFileFilter(IOFileFilter)
     * @see #setFileFilters(List)
     */
     List<IOFileFilter> getFileFilters();

    /**
     * Removes the specified file filter
     * 
     * @param ioFileFilter filter to be removed
     * @return <code>true</code> if this conditional file filter has removed a
     *         file filter, <code>false</code> otherwise.
     * @see #addFileFilter(IOFileFilter)
     * @see #getFileFilters()
     * @see #setFileFilters(List)
     */
     boolean removeFileFilter(IOFileFilter ioFileFilter);

    /**
     * Sets the list of file filters, replacing any previously configured file
     * filters on this filter.
     * 
     * @param fileFilters
     *            the list of filters
     * @see #addFileFilter(IOFileFilter)
     * @see #removeFileFilter(IOFileFilter)
     * @see #getFileFilters()
     */
     void setFileFilters(List<IOFileFilter> fileFilters);

}
