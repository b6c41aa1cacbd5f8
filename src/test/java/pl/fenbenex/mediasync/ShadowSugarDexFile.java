package pl.fenbenex.mediasync;

import dalvik.system.DexFile;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

/**
 * Stands in for the device's dex file, which Sugar ORM reads to find its tables: lists the app's
 * classes from the class path.
 */
@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowSugarDexFile extends ShadowDexFile {

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        // A set, because the sandbox class loader reports a root more than once.
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = getClass().getClassLoader().getResources("pl/fenbenex/mediasync");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("file")) {
                File dir = new File(root.toURI());
                addClasses(dir, dir.getParentFile().getParentFile().getParentFile(), names);
            }
        }
        return Collections.enumeration(names);
    }

    private static void addClasses(File file, File base, Set<String> names) {
        File[] children = file.listFiles();
        if (children == null) {
            String path = base.toURI().relativize(file.toURI()).getPath();
            if (path.endsWith(".class")) {
                names.add(path.substring(0, path.length() - 6).replace('/', '.'));
            }
            return;
        }
        for (File child : children) {
            addClasses(child, base, names);
        }
    }
}
