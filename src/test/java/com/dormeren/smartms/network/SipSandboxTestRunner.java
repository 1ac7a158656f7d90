package com.dormeren.smartms.network;

import com.dormeren.smartms.network.sip.SipConnection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests where the app's SIP client or the stand-in server runs: their
 * javax.sip.SipFactory becomes SandboxSipFactory, so the JAIN-SIP stack loads inside the sandbox.
 */
public class SipSandboxTestRunner extends RobolectricTestRunner {

    public SipSandboxTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass(SipConnection.class.getName())
                .addInstrumentedClass("stubserver.SipService")
                .addClassNameTranslation("javax.sip.SipFactory", SandboxSipFactory.class.getName())
                .build();
    }
}
