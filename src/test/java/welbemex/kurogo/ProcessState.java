package welbemex.kurogo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Robolectric keeps one class loader for all tests, so the static fields of the app (and of the
 * stand-ins) would carry one test's process into the next. This records them once, at the first
 * test's start, and puts them back (collections by content) between tests. Objects of the app held
 * then belong to that test's application, so they are put back as null, as a fresh process has
 * them before the application creates them; the application itself is replaced by the next one.
 */
class ProcessState {
    private static final String[] PACKAGES = {"welbemex/kurogo/", "com/welbemex/", "com/franmontiel/", "com/google/android/gms/"};
    private final Map<Field, Object> values = new HashMap<>();
    private final Map<Object, Object> contents = new IdentityHashMap<>();

    ProcessState() {
        Path root = Paths.get("target/classes");
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.forEach(p -> {
                String name = root.relativize(p).toString().replace(File.separatorChar, '/');
                for (String pkg : PACKAGES) {
                    if (name.startsWith(pkg) && name.endsWith(".class") && !name.contains("/R$") && !name.endsWith("/R.class")) {
                        names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            });
            for (String name : names) {
                for (Field field : Class.forName(name, true, getClass().getClassLoader()).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        record(field);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void record(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        Object value = field.get(null);
        if (!Modifier.isFinal(field.getModifiers())) {
            boolean own = value != null && !(value instanceof android.content.Context) && isOwn(value.getClass().getName());
            values.put(field, own ? null : value);
        }
        if (value instanceof Collection) {
            contents.put(value, new ArrayList<>((Collection<?>) value));
        } else if (value instanceof Map) {
            contents.put(value, new HashMap<>((Map<?, ?>) value));
        }
    }

    private static boolean isOwn(String className) {
        for (String pkg : PACKAGES) {
            if (className.startsWith(pkg.replace('/', '.'))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    void restore() throws IllegalAccessException {
        for (Map.Entry<Field, Object> entry : values.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        for (Map.Entry<Object, Object> entry : contents.entrySet()) {
            if (entry.getKey() instanceof Collection) {
                ((Collection<Object>) entry.getKey()).clear();
                ((Collection<Object>) entry.getKey()).addAll((Collection<Object>) entry.getValue());
            } else {
                ((Map<Object, Object>) entry.getKey()).clear();
                ((Map<Object, Object>) entry.getKey()).putAll((Map<Object, Object>) entry.getValue());
            }
        }
    }
}
