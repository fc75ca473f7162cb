/*
 * Builds a Robolectric runner whose sandbox class loader also loads the toolkit and MIDlet
 * classes. createClassLoaderConfig takes the configuration Robolectric built for each test method
 * and copies its settings by reflection into Cfg, whose shouldAcquire adds the two package
 * prefixes.
 */
package com.quatelin.mdcclient.start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;

import java.lang.reflect.Field;
import java.util.*;

/**
 * Robolectric runner that also loads the toolkit (com.sun.lwuit.*) and the MIDlet API in its sandbox:
 * Robolectric leaves com.sun.* and javax.* to the outer class loader, where they would see the plain
 * Android jar.
 */
public class LwuitRunner extends RobolectricTestRunner {
    public LwuitRunner(Class<?> c) throws InitializationError { super(c); }

    /**
     * Reads a private field of InstrumentationConfiguration by name. If the Robolectric in use
     * lacks that field, it throws NoSuchFieldException.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = InstrumentationConfiguration.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static class Cfg extends InstrumentationConfiguration {
        @SuppressWarnings("unchecked")
        Cfg(InstrumentationConfiguration b) throws Exception {
            // Hands the base configuration's own collections to the superclass constructor in its
            // parameter order, so every other acquire and instrument rule stays as Robolectric set
            // it.
            super((Map<String, String>) get(b, "classNameTranslations"),
                  (Collection<MethodRef>) get(b, "interceptedMethods"),
                  (Collection<String>) get(b, "instrumentedPackages"),
                  (Collection<String>) get(b, "instrumentedClasses"),
                  (Collection<String>) get(b, "classesToNotAcquire"),
                  (Collection<String>) get(b, "packagesToNotAcquire"),
                  (Collection<String>) get(b, "classesToNotInstrument"),
                  (Collection<String>) get(b, "packagesToNotInstrument"),
                  (String) get(b, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            // An acquired class, e.g. com.sun.lwuit.Form, is defined by the sandbox loader, so it
            // links against the sandbox's Android classes. All other names fall back to the base
            // rules.
            if (name.startsWith("com.sun.lwuit.") || name.startsWith("javax.microedition.midlet.")) {
                return true;
            }
            return super.shouldAcquire(name);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        try {
            return new Cfg(super.createClassLoaderConfig(method));
        } catch (Exception e) {
            // The overridden method declares no checked exceptions, so reflection failures are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
