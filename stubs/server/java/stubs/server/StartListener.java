package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server before the first test of a test JVM, so that its certificate is in
 * the trust store before any test's code first uses SSL. Surefire names it as a listener.
 */
public class StartListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Server.start();
        // the JDK's own SSL classes set up now, while its providers come first (the server's side of SSL needs them)
        try {
            javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
