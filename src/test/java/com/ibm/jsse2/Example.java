/*
 * Runs three independent steps in order. First it validates a PEM chain against a PEM trust set
 * and prints the subjects of the checked chain. Then it runs the export check on the JDK's default
 * socket factory. Last it queues one handshake message, runs a handshake step, and dispatches
 * until the application data is used up. The result of each step is printed, and a refusal in the
 * first two steps is caught so the later steps still run.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.CertPathValidatorBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSocketFactory;

/**
 * The library's example: validates a chain against trusted certificates,
 * checks the JDK's default socket factory against the export list, and takes
 * a handshake message and application data through the engine glue.
 * Arguments: a PEM file of trusted certificates, a PEM file holding a chain.
 */
public class Example {

    private static Collection read(String file) throws IOException, CertificateException {
        try (InputStream in = new FileInputStream(file)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
    }

    public static void main(String[] args) throws Exception {
        Collection trusted = read(args[0]);
        // The chain keeps the certificate order of the PEM file, so that file must list the end
        // entity first.
        X509Certificate[] chain = (X509Certificate[]) read(args[1]).toArray(new X509Certificate[0]);
        try {
            // The empty variant is used; the validator's tests show that a named variant such as
            // "tls" is refused.
            X509Certificate[] checked = CertPathValidatorBase.getInstance("", trusted).validate(chain);
            for (int i = 0; i < checked.length; i++) {
                System.out.println("chain " + i + ": " + checked[i].getSubjectX500Principal());
            }
        } catch (CertificateException e) {
            // ValidatorException extends CertificateException, so this catch handles both a failed
            // check and an unreadable chain.
            System.out.println("chain refused: " + e);
        }

        try {
            // The export check signals refusal with a RuntimeException; the tests show that the
            // JDK default factory is refused.
            ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault());
            System.out.println("export check: passed");
        } catch (RuntimeException e) {
            System.out.println("export check: refused " + e);
        }

        HandshakeMessageQueue queue = new HandshakeMessageQueue();
        HandshakeProcessor proto = new PlainHandshakeProcessor();
        RecordState state = new RecordState();
        RecordWriter writer = new RecordWriter();
        // The leading space makes the destination read "handshake message application data" once
        // both parts have been copied.
        ByteBuffer appData = ByteBuffer.wrap(" application data".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer dest = ByteBuffer.allocate(64);
        // The window covers one source buffer (offset 0, length 1) and gathers into a 64-byte
        // destination, which has room for both strings.
        MultiBufferWindow window = new MultiBufferWindow(new ByteBuffer[] { appData }, 0, 1, dest);

        queue.enqueue(ByteBuffer.wrap("handshake message".getBytes(StandardCharsets.US_ASCII)));
        queue.runHandshakeStep(proto, state, writer);
        // Dispatch first writes out the queued handshake messages, so the loop may run several
        // times before any application data moves.
        while (appData.hasRemaining()) {
            HandshakeStatus status = queue.dispatch(proto, window, state, writer);
            System.out.println("dispatch: " + status);
        }
        // The destination's position is the number of bytes written, so the text is taken from
        // index 0 up to it.
        System.out.println("destination: " + new String(dest.array(), 0, dest.position(), StandardCharsets.US_ASCII));
    }
}
