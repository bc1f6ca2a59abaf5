/*
 * Robolectric runner that starts the backend when it is built and keeps the backend package out of
 * Robolectric's instrumenting class loader.
 */
package com.talteto.bigfarmer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with the backend stand-in loaded once per JVM outside the sandboxes. */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        backend.Backend.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes whose names start with backend. are loaded by the ordinary loader, so tests see
        // the same Backend the constructor started.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.").build();
    }
}
