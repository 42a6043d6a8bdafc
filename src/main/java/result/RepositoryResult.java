package result;

/**
 * Marks a successful read of a guide's items; a failed read is reported as null.
 */
public class RepositoryResult {
}
