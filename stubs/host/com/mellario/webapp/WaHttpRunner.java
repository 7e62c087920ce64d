package com.mellario.webapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stand-in for the host's HTTP library: android-all 15 keeps only part of the old
 * org.apache.http, whose SSL classes do not fit httpclient 4.5; under this runner the whole
 * package comes from httpclient, as https requests need.
 */
public class WaHttpRunner extends RobolectricTestRunner {

	public WaHttpRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
