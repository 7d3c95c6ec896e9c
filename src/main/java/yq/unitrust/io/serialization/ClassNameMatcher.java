package yq.unitrust.io.serialization;

/**
 * A single test on a class name, where true means a match.
 */
public interface ClassNameMatcher {

    /**
     * Check if the class name matches
     *
     * @param className class name used to perform match
     * @return true for a match, otherwise false
     */
    boolean matches(String className);
}
