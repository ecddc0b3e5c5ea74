package com.evriMex;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (META-INF/services): the app's org.apache.http classes come from httpclient 4.5 on the
 * class path, not from the few legacy ones in android-all, whose SSLSocketFactory httpclient cannot use.
 */
public class ApacheHttpAndroidConfigurer extends AndroidConfigurer {

	public ApacheHttpAndroidConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
