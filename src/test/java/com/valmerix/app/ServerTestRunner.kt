package com.valmerix.app

import com.valmerix.stub.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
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

    /** The app's realtime layer lives as long as the sandbox: each test starts it empty, as a new process would, so the listeners, values and socket that an earlier test's screens left don't reach into this one. */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        super.beforeTest(sandbox, method, bootstrappedMethod)
        val realtime = sandbox.robolectricClassLoader.loadClass("com.valmerix.rvdb.RvRealtime")
        fun field(name: String) = realtime.getDeclaredField(name).apply { isAccessible = true }
        for (name in listOf("subs", "lastValue", "lastCanon", "pendingDeliver")) (field(name).get(null) as MutableMap<*, *>).clear()
        val socket = field("ws").get(null)
        field("ws").set(null, null)
        (field("connecting").get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        socket?.javaClass?.getMethod("close")?.invoke(socket)
        StubServer.shared().sockets.dropClients()
        val auth = sandbox.robolectricClassLoader.loadClass("com.valmerix.rvauth.RvAuthCore")
        (auth.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    }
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
