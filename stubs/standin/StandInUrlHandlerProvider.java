/*
 * Sends the app's http and https requests to the stand-in server (StandInServer) when the system
 * property standin.server names its address, for example 127.0.0.1:8765. The app keeps its own
 * addresses: https://HOST/PATH?QUERY is opened as http://<standin.server>/HOST/PATH?QUERY.
 * Without the property the JDK's own handlers are used. java.net.URL finds this provider through
 * META-INF/services/java.net.spi.URLStreamHandlerProvider; the JVM needs
 * --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED for the JDK's http handler.
 */
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class StandInUrlHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (System.getProperty("standin.server") == null || !(protocol.equals("http") || protocol.equals("https")))
            return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                // java.net.URL keeps this handler for the rest of the run, so the address is read
                // on each request.
                String server = System.getProperty("standin.server");
                if (server == null)
                    throw new IOException("standin.server is not set: no request goes to " + u.getHost());
                URL target = new URL(null, "http://" + server + "/" + u.getHost() + u.getFile(), defaultHandler());
                return target.openConnection(Proxy.NO_PROXY);
            }
        };
    }

    private static URLStreamHandler defaultHandler() throws IOException {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("JDK http handler not available", e);
        }
    }
}
