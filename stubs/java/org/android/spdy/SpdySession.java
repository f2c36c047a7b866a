/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): one session to an
 * endpoint. Each stream is a real HTTP/1.1 exchange on its own socket to the session's host and
 * port; the status, headers and body are those the server sends. A ping checks that the endpoint
 * still accepts connections.
 */
package org.android.spdy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SpdySession {
    /** Reported when the endpoint cannot be reached. */
    static final int CONNECT_ERROR = -2001;

    private static final int NEW = 0, CONNECTED = 1, CLOSED = 2;

    final String key;
    private final SpdyAgent agent;
    private final String host;
    private final int port;
    private final boolean secure;
    private final Object sessionUser;
    private final SessionCb sessionCb;
    private final Map<Long, Stream> streams = new LinkedHashMap<Long, Stream>();
    private final List<Stream> pending = new ArrayList<Stream>();
    private int state = NEW;
    private long nextStreamId = 1;
    private long nextPingId = 1;
    private int connectTimeout;
    private SuperviseConnectInfo connectInfo;

    SpdySession(SpdyAgent agent, SpdyRequest request, Object sessionUser, SessionCb sessionCb) {
        this.agent = agent;
        this.key = request.sessionKey();
        this.host = request.host;
        this.port = request.port;
        this.secure = request.isSecure();
        this.sessionUser = sessionUser;
        this.sessionCb = sessionCb;
    }

    private class Stream implements Runnable {
        final long id;
        final SpdyRequest request;
        final byte[] body;
        final Object user;
        final Spdycb cb;
        final SpdyStreamContext context = new SpdyStreamContext();
        Socket socket;
        SpdyStatusCode resetCode;

        Stream(long id, SpdyRequest request, byte[] body, Object user, Spdycb cb) {
            this.id = id;
            this.request = request;
            this.body = body;
            this.user = user;
            this.cb = cb;
            context.callBack = cb;
        }

        @Override
        public void run() {
            SpdyStatusCode end = SpdyStatusCode.SPDY_OK;
            try {
                synchronized (this) {
                    if (resetCode != null) {
                        throw new IOException("stream reset");
                    }
                }
                Socket opened = open(request.connectTimeout);
                synchronized (this) {
                    socket = opened;
                    if (resetCode != null) {
                        throw new IOException("stream reset");
                    }
                }
                socket.setSoTimeout(request.readTimeout > 0 ? request.readTimeout : 0);
                exchange(this, socket);
            } catch (SocketTimeoutException e) {
                end = SpdyStatusCode.SPDY_STREAM_TIMEOUT;
            } catch (IOException e) {
                end = SpdyStatusCode.SPDY_INTERNAL_ERROR;
            } finally {
                closeQuietly(socket);
                synchronized (SpdySession.this) {
                    streams.remove(id);
                }
            }
            synchronized (this) {
                if (resetCode != null) {
                    end = resetCode;
                }
            }
            cb.spdyStreamCloseCallback(SpdySession.this, id, end, user, new SuperviseData());
        }
    }

    boolean isUsable() {
        synchronized (this) {
            return state != CLOSED;
        }
    }

    void connect(final int timeout) {
        connectTimeout = timeout;
        SpdyAgent.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                try {
                    // The connection opened here only tests that the endpoint can be reached and
                    // is closed at once. A SPDY session keeps one connection open and carries all
                    // its streams on it.
                    closeQuietly(open(timeout));
                } catch (IOException e) {
                    fail();
                    return;
                }
                List<Stream> toStart;
                SuperviseConnectInfo info = new SuperviseConnectInfo();
                info.connectTime = (int) (System.currentTimeMillis() - begin);
                synchronized (SpdySession.this) {
                    if (state != NEW) {
                        return;
                    }
                    state = CONNECTED;
                    connectInfo = info;
                    toStart = new ArrayList<Stream>(pending);
                    pending.clear();
                }
                sessionCb.spdySessionConnectCB(SpdySession.this, info);
                for (Stream s : toStart) {
                    SpdyAgent.EXECUTOR.execute(s);
                }
            }
        });
    }

    private void fail() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
        }
        sessionCb.spdySessionFailedError(this, CONNECT_ERROR, sessionUser);
        // the session's owner normally closes it on failure; make sure it is gone either way
        close();
    }

    /**
     * Sends a request on this session and returns its stream id.
     */
    public int submitRequest(SpdyRequest request, SpdyDataProvider data, Object user, Spdycb cb) {
        Stream stream;
        boolean start;
        synchronized (this) {
            if (state == CLOSED) {
                throw new IllegalStateException("session closed");
            }
            stream = new Stream(nextStreamId, request, data == null ? null : data.data, user, cb);
            nextStreamId += 2;
            streams.put(stream.id, stream);
            start = state == CONNECTED;
            if (!start) {
                pending.add(stream);
            }
        }
        if (start) {
            SpdyAgent.EXECUTOR.execute(stream);
        }
        return (int) stream.id;
    }

    /**
     * Ends the stream; its callback sees the given code.
     */
    public void streamReset(long streamId, SpdyStatusCode code) {
        Stream stream;
        synchronized (this) {
            stream = streams.get(streamId);
        }
        if (stream != null) {
            synchronized (stream) {
                stream.resetCode = code;
                closeQuietly(stream.socket);
            }
        }
    }

    public SpdyStreamContext[] getAllStreamCb() {
        synchronized (this) {
            SpdyStreamContext[] all = new SpdyStreamContext[streams.size()];
            int i = 0;
            for (Stream s : streams.values()) {
                all[i++] = s.context;
            }
            return all;
        }
    }

    /**
     * Checks on a background thread that the endpoint still accepts connections; the answer comes
     * through the session callback, a failure as a session error.
     */
    public void submitPing() {
        final long pingId;
        synchronized (this) {
            if (state == CLOSED) {
                throw new IllegalStateException("session closed");
            }
            pingId = nextPingId++;
        }
        SpdyAgent.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    closeQuietly(open(connectTimeout));
                } catch (IOException e) {
                    fail();
                    return;
                }
                sessionCb.spdyPingRecvCallback(SpdySession.this, pingId, sessionUser, 0);
            }
        });
    }

    /**
     * Closes every stream and drops the session from its agent.
     */
    public void close() {
        List<Stream> open;
        SuperviseConnectInfo info;
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            info = connectInfo;
            for (Stream p : pending) {
                streams.remove(p.id);
            }
            pending.clear();
            open = new ArrayList<Stream>(streams.values());
        }
        agent.remove(this);
        for (Stream s : open) {
            synchronized (s) {
                if (s.resetCode == null) {
                    s.resetCode = SpdyStatusCode.SPDY_CANCEL;
                }
                closeQuietly(s.socket);
            }
        }
        sessionCb.spdySessionCloseCallback(this, sessionUser, info);
    }

    private Socket open(int timeout) throws IOException {
        Socket socket = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout > 0 ? timeout : 0);
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
        } catch (IOException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    private void exchange(Stream s, Socket socket) throws IOException {
        SpdyRequest req = s.request;
        StringBuilder head = new StringBuilder();
        String file = req.url.getFile();
        head.append(req.method).append(' ').append(file == null || file.isEmpty() ? "/" : file).append(" HTTP/1.1\r\n");
        int urlPort = req.url.getPort();
        head.append("Host: ").append(req.url.getHost()).append(urlPort > 0 ? ":" + urlPort : "").append("\r\n");
        for (Map.Entry<String, String> h : req.headers.entrySet()) {
            String name = h.getKey();
            if (name == null || h.getValue() == null || name.startsWith(":") || name.equalsIgnoreCase("host")
                    || name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("connection")) {
                continue;
            }
            head.append(name).append(": ").append(h.getValue()).append("\r\n");
        }
        if (s.body != null) {
            head.append("Content-Length: ").append(s.body.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (s.body != null) {
            out.write(s.body);
        }
        out.flush();
        s.cb.spdyDataSendCallback(this, true, s.id, s.body == null ? 0 : s.body.length, s.user);

        InputStream in = socket.getInputStream();
        String status = readLine(in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("bad status line: " + status);
        }
        int code = Integer.parseInt(parts[1]);
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        headers.put(":status", new ArrayList<String>(Arrays.asList(String.valueOf(code))));
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                List<String> values = headers.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    headers.put(name, values);
                }
                values.add(line.substring(colon + 1).trim());
            }
        }
        s.cb.spdyOnStreamResponse(this, s.id, headers, s.user);

        int total = 0;
        boolean noBody = "HEAD".equalsIgnoreCase(req.method) || code / 100 == 1 || code == 204 || code == 304;
        List<String> te = headers.get("transfer-encoding");
        List<String> cl = headers.get("content-length");
        byte[] buf = new byte[4096];
        if (noBody) {
            s.cb.spdyDataChunkRecvCB(this, true, s.id, new byte[0], 0, s.user);
        } else if (te != null && te.get(0).toLowerCase().contains("chunked")) {
            for (int size = chunkSize(readLine(in)); size > 0; size = chunkSize(readLine(in))) {
                byte[] chunk = readFully(in, size);
                readLine(in);
                total += size;
                s.cb.spdyDataChunkRecvCB(this, false, s.id, chunk, size, s.user);
            }
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                // trailers
            }
            s.cb.spdyDataChunkRecvCB(this, true, s.id, new byte[0], 0, s.user);
        } else if (cl != null) {
            int length = Integer.parseInt(cl.get(0).trim());
            if (length == 0) {
                s.cb.spdyDataChunkRecvCB(this, true, s.id, new byte[0], 0, s.user);
            }
            while (total < length) {
                int n = in.read(buf, 0, Math.min(buf.length, length - total));
                if (n < 0) {
                    throw new IOException("connection closed before the body ended");
                }
                total += n;
                s.cb.spdyDataChunkRecvCB(this, total == length, s.id, Arrays.copyOf(buf, n), n, s.user);
            }
        } else {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                total += n;
                s.cb.spdyDataChunkRecvCB(this, false, s.id, Arrays.copyOf(buf, n), n, s.user);
            }
            s.cb.spdyDataChunkRecvCB(this, true, s.id, new byte[0], 0, s.user);
        }
        s.cb.spdyDataRecvCallback(this, true, s.id, total, s.user);
    }

    private static int chunkSize(String line) throws IOException {
        int semi = line.indexOf(';');
        try {
            return Integer.parseInt((semi >= 0 ? line.substring(0, semi) : line).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + line);
        }
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int off = 0;
        while (off < size) {
            int n = in.read(data, off, size - off);
            if (n < 0) {
                throw new IOException("connection closed inside a chunk");
            }
            off += n;
        }
        return data;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
