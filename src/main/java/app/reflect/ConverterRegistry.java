/*
 * Holds one mutable static ReflectionLogger slot, null until a caller assigns it, plus a singleton
 * INSTANCE.
 */
package app.reflect;

import app.pagespeed.ReflectionLogger;

/**
 * Holds a shared {@link ReflectionLogger}.
 */
public final class ConverterRegistry {
    public static ReflectionLogger registry;
    public static final ConverterRegistry INSTANCE = new ConverterRegistry();
}
