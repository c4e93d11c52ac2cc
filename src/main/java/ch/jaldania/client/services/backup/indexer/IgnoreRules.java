package ch.jaldania.client.services.backup.indexer;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Collection;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Glob patterns (as in FileSystem.getPathMatcher) of what a backup leaves out. A pattern matches
 * a path relative to the backup root, or the name of the file alone: "*.tmp" leaves out every
 * .tmp file, "photos/raw" only that folder.
 */
public class IgnoreRules {

    private final List<PathMatcher> matchers;

    public IgnoreRules(Collection<String> patterns) {
        this.matchers = patterns.stream().map(IgnoreRules::toMatcher).toList();
    }

    public boolean isIgnored(Path relativePath) {
        var fileName = relativePath.getFileName();
        return matchers.stream().anyMatch(matcher -> matcher.matches(relativePath) || (fileName != null && matcher.matches(fileName)));
    }

    /**
     * The patterns that are null or not valid globs, in the given order.
     */
    public static List<String> invalidPatterns(Collection<String> patterns) {
        return patterns.stream().filter(pattern -> {
            if (pattern == null) {
                return true;
            }
            try {
                toMatcher(pattern);
                return false;
            } catch (PatternSyntaxException e) {
                return true;
            }
        }).toList();
    }

    private static PathMatcher toMatcher(String pattern) {
        return FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }
}
