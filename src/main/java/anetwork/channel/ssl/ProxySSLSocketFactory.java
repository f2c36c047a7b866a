/*
 * Creates SSL sockets that reach their server through an HTTP proxy. The host-and-port
 * createSocket overloads open a plain socket to the proxy and ask it for a CONNECT tunnel. The
 * base factory then layers SSL over that socket. The overloads taking an InetAddress resolve it to
 * a host name and ignore any local address or port. Cipher-suite queries and wrapping an existing
 * socket go straight to the base factory.
 */
package anetwork.channel.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes SSL sockets that reach their server through an HTTP proxy: a CONNECT tunnel to the
 * server, with SSL on top.
 */
public class ProxySSLSocketFactory extends SSLSocketFactory {
    private final String proxyHost;
    private final int proxyPort;
    private final SSLSocketFactory base;
    private final String userAgent;

    /**
     * @param base the factory that does the SSL; null for the default one
     */
    public ProxySSLSocketFactory(String proxyHost, int proxyPort, SSLSocketFactory base, String userAgent) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.base = base != null ? base : (SSLSocketFactory) SSLSocketFactory.getDefault();
        this.userAgent = userAgent;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return base.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // With autoClose true, closing the SSL socket also closes the tunnel socket beneath it.
        return base.createSocket(tunnel(host, port), host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostName(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(address.getHostName(), port);
    }

    private Socket tunnel(String host, int port) throws IOException {
        Socket socket = new Socket(proxyHost, proxyPort);
        try {
            OutputStream out = socket.getOutputStream();
            // The request line and the Host header both carry host:port; for example, host
            // example.com and port 443 give CONNECT example.com:443. The trailing empty line ends
            // the headers.
            String connect = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
                    + (userAgent == null ? "" : "User-Agent: " + userAgent + "\r\n") + "\r\n";
            out.write(connect.getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            // Any 2xx status on HTTP/1.0 or 1.1 accepts the tunnel, for example HTTP/1.1 200
            // Connection established. A 407 or any other status is refused.
            if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
                throw new IOException("proxy refused the tunnel: " + status);
            }
            // The proxy's headers are read up to the blank line, so the SSL handshake starts at
            // the first byte after the proxy's reply.
            while (readLine(in).length() > 0) {
                // skip the proxy's headers
            }
            return socket;
        } catch (IOException e) {
            // The socket is closed before rethrowing, so a refused or broken tunnel leaves no
            // proxy socket open.
            socket.close();
            throw e;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("proxy closed the connection");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
