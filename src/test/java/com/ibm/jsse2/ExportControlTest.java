/*
 * Checks that ExportControl refuses the JDK defaults through each overload (socket factory, server
 * socket factory, SSLEngine) by throwing RuntimeException, and that a factory offering no cipher
 * suites passes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    @Test
    void suitesOutsideTheExportListAreRefused() throws Exception {
        SSLSocketFactory sockets = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The default socket factory's suites include some outside the export list, so the check
        // throws.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(sockets));
        // the cached answer is the same
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(sockets));
        // The server factory and the engine are refused in the same way.
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(
                (SSLServerSocketFactory) SSLServerSocketFactory.getDefault()));
        assertThrows(RuntimeException.class, () -> ExportControl.checkCipherSuites(
                SSLContext.getDefault().createSSLEngine()));
    }

    @Test
    void factoryWithNoSuitesPasses() {
        // Both suite lists are empty and the socket methods are never called, so the factory has
        // only the suite lists to check.
        SSLServerSocketFactory none = new SSLServerSocketFactory() {
            public String[] getDefaultCipherSuites() { return new String[0]; }
            public String[] getSupportedCipherSuites() { return new String[0]; }
            public ServerSocket createServerSocket(int port) { return null; }
            public ServerSocket createServerSocket(int port, int backlog) { return null; }
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) { return null; }
        };
        // Calling twice shows that an empty factory passes both on the first check and when the
        // answer is remembered.
        ExportControl.checkCipherSuites(none);
        ExportControl.checkCipherSuites(none);
    }
}
