package org.dmfs.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;


/**
 * Robolectric, the host, with the one change the program needs: the classes of org.apache.http come from httpclient, not from the few old copies
 * inside android-all (SSLSocketFactory, HttpParams and others), which Robolectric's sandbox would find first. Android's own copy of the library is
 * gone from SDK 35, so the program brings httpclient 4.5 along.
 */
public class HostTestRunner extends RobolectricTestRunner
{
	public HostTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}


	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
