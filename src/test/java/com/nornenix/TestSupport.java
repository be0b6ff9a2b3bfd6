package com.nornenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import backend.Backend;
import com.sun.net.httpserver.HttpServer;
import com.allmodulelib.BeansLib.AppConfig;
import com.allmodulelib.BeansLib.UserDetails;
import com.nornenix.BeansLib.AppInfo;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in for a test, points the settings at it, and waits for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Backend startBackend() throws Exception {
        Backend backend = Backend.start();
        AppInfo.setBaseUrl(backend.url());
        AppConfig.setServiceUrl(backend.url());
        com.selsatix.BaseActivity.serviceUrl = backend.url() + "mobileWSA/service.asmx";
        // The agent signs in (no part of this program) as a signed-in agent has it: session, SMS pin, state (Delhi), address.
        AppInfo.setSessionId("SESSION-1");
        AppInfo.setAccessKey("KEY-1");
        UserDetails.setSmsPin("4321");
        UserDetails.setStateId(9);
        UserDetails.setAddress("Ring Road");
        UserDetails.setPincode("110001");
        return backend;
    }

    /** A loopback server that answers every request with this body, as a broken server would. */
    public static HttpServer replying(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The address of such a server, ending in "/". */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper until the condition holds, as replies arrive from the server. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the screen");
            }
            Thread.sleep(20);
        }
    }
}
