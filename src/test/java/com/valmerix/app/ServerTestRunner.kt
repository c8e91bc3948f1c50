package com.valmerix.app

import com.valmerix.stub.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * Runs Robolectric tests against the server's stand-in (stubs/): before any test of the class it
 * starts the one server of this JVM on a free port, makes the JVM trust it and sets the app's
 * base URL setting (`valmerix.server`). The server's and Jetty's classes stay out of Robolectric's
 * sandbox, so every test class shares one server. Tests use it through [TestServer].
 */
class ServerTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { useStubServer() }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.valmerix.stub.")
            .doNotAcquirePackage("org.eclipse.jetty.")
            .doNotAcquirePackage("org.slf4j.")
            .build()
}

/** Starts (once) the stand-in server, trusts it for every TLS client of this JVM and points the app at it. */
internal fun useStubServer(): StubServer = StubServer.shared().also { s ->
    if (System.getProperty("valmerix.server") != s.baseUrl) {
        val ctx = s.sslContext()
        SSLContext.setDefault(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        System.setProperty("valmerix.server", s.baseUrl)
    }
}
