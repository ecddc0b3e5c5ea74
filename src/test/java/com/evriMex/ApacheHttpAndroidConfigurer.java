package com.evriMex;

import java.net.ContentHandler;
import java.net.URLConnection;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (META-INF/services): the app's org.apache.http classes come from httpclient 4.5 on the
 * class path, not from the few legacy ones in android-all, whose SSLSocketFactory httpclient cannot use. And, as on
 * Android, URLConnection.getContent() gives the response stream, where the JVM would give an AWT image source.
 */
public class ApacheHttpAndroidConfigurer extends AndroidConfigurer {

	private static boolean contentAsStream;

	public ApacheHttpAndroidConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
		synchronized (ApacheHttpAndroidConfigurer.class) {
			if (!contentAsStream)
				URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
					@Override
					public Object getContent(URLConnection connection) throws java.io.IOException {
						return connection.getInputStream();
					}
				});
			contentAsStream = true;
		}
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
