/*
 * Supplies TLS sockets for the HTTP client's secure scheme from the platform's default SSL socket
 * factory. Each socket has HTTPS endpoint identification turned on, so the handshake compares the
 * host name with the server certificate. connectSocket binds only when a local address or port is
 * given, then connects with the connection timeout from the params and sets the read timeout.
 */
package app.project.misc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The socket factory of Api's https scheme: the platform's TLS sockets, with the host name checked
 * against the server's certificate.
 */
public class CustomSocketFactory implements LayeredSocketFactory {

    protected final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException {
        return verifyHostName(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return verifyHostName(factory.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, java.net.InetAddress localAddress,
                                int localPort, HttpParams params) throws IOException {
        // A null socket means the client made none beforehand, so a fresh unconnected TLS socket
        // is created here.
        Socket result = socket != null ? socket : createSocket();

        if (localAddress != null || localPort > 0) {
            // Math.max turns a negative port into 0, letting the system choose one, and a null
            // address binds to the wildcard address.
            result.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }

        result.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        result.setSoTimeout(HttpConnectionParams.getSoTimeout(params));

        return result;
    }

    @Override
    public boolean isSecure(Socket socket) {
        return socket instanceof SSLSocket;
    }

    protected Socket verifyHostName(Socket socket) {
        // The cast relies on every socket coming from the SSL factory. The parameters are set
        // before any handshake, so the host check applies to it.
        SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(parameters);
        return socket;
    }
}
