/*
 * Scans the classpath for class files under a package, loads each one without initializing it, and
 * keeps the concrete classes of the wanted type. getClassesImplementing gathers folder and jar
 * roots, and collectClassNames walks each root as a folder or opens it as a jar. addIfClass
 * filters entry paths into the shared TreeSet, which sorts the names and drops a class found
 * through more than one root.
 */
package ch.jaldania.client.services.helpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class FindClassesHelper {

    /**
     * Finds the concrete (not abstract, not anonymous or local) classes assignable to type in the
     * package and its sub-packages, in class folders and in jars on the classpath.
     */
    public static <T> List<Class<? extends T>> getClassesImplementing(Class<T> type, String packageName) {
        ClassLoader classLoader = FindClassesHelper.class.getClassLoader();
        String packagePath = packageName.replace('.', '/');
        Set<String> classNames = new TreeSet<>();
        try {
            // The own code source is scanned as well, for jars built without directory entries.
            Set<Path> roots = new TreeSet<>(Set.of(Path.of(FindClassesHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
            for (URL url : Collections.list(classLoader.getResources(packagePath))) {
                if (url.getProtocol().equals("jar")) {
                    // For a jar URL, the jar file itself becomes the root, not the package folder
                    // inside it.
                    roots.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                } else if (url.getProtocol().equals("file")) {
                    Path root = Path.of(url.toURI());
                    // A folder URL points at the package folder, so the loop goes up one parent
                    // per package segment: for ch/jaldania/client/services it takes four steps,
                    // which reach the class folder root.
                    for (int i = packagePath.split("/").length; i > 0; i--) {
                        root = root.getParent();
                    }
                    roots.add(root);
                }
            }
            for (Path root : roots) {
                collectClassNames(root, packagePath, classNames);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return classNames.stream()
                .map(className -> load(className, classLoader))
                .filter(type::isAssignableFrom)
                .filter(cls -> !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers()) && !cls.isAnonymousClass() && !cls.isLocalClass())
                .<Class<? extends T>>map(cls -> cls.asSubclass(type))
                .toList();
    }

    private static void collectClassNames(Path root, String packagePath, Set<String> classNames) throws IOException {
        if (Files.isDirectory(root)) {
            Path packageFolder = root.resolve(packagePath);
            if (Files.isDirectory(packageFolder)) {
                try (Stream<Path> files = Files.walk(packageFolder)) {
                    // Names are made relative to the root and use slashes, so folder files and jar
                    // entries reach addIfClass in the same form, for example ch/a/B.class.
                    files.map(file -> root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), "/"))
                            .forEach(file -> addIfClass(file, packagePath, classNames));
                }
            }
        } else if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream().map(JarEntry::getName).forEach(entry -> addIfClass(entry, packagePath, classNames));
            }
        }
    }

    private static void addIfClass(String file, String packagePath, Set<String> classNames) {
        // The trailing slash keeps out a sibling such as ch/jaldania/clientx, and the -info.class
        // check skips package-info and module-info.
        if (file.startsWith(packagePath + "/") && file.endsWith(".class") && !file.endsWith("-info.class")) {
            classNames.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
        }
    }

    private static Class<?> load(String className, ClassLoader classLoader) {
        try {
            // false means the class is loaded but its static initializers do not run.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
