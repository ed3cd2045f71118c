package com.norrelio.compat.annotation;

import java.lang.annotation.Annotation;

/**
 * Reads the extension level that the players' firmware declares on each of its framework
 * extension types: a runtime annotation named FrameworkExtensionInterface whose int version() is
 * a yyyymmdd date.
 */
public final class FrameworkExtensionInterfaceCompat {

    private static final String ANNOTATION_NAME = "FrameworkExtensionInterface";

    private FrameworkExtensionInterfaceCompat() {
    }

    /**
     * Never throws, since it runs in static initialisers. Returns 0 when the type is absent or
     * declares no level, so callers take their platform fallbacks.
     */
    public static int getVersion(String className) {
        try {
            Class<?> type = Class.forName(className, false, FrameworkExtensionInterfaceCompat.class.getClassLoader());
            for (Annotation annotation : type.getAnnotations()) {
                Class<? extends Annotation> annotationType = annotation.annotationType();
                if (ANNOTATION_NAME.equals(annotationType.getSimpleName())) {
                    return ((Number) annotationType.getMethod("version").invoke(annotation)).intValue();
                }
            }
        } catch (Exception | LinkageError e) {
            // absent type or level: no extension
        }
        return 0;
    }
}
