// Project's stand-in for SQL Server (a test/try tool, not part of the app): TDS 7.1 listener for jTDS, backed by H2.
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Lets the real jTDS driver log in on 127.0.0.1 and run its statements on the stand-in's H2 database. */
public class TdsServer {
    private final ServerSocket server;
    private final Database db;
    private final String user, password;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public TdsServer(int port, Database db, String user, String password) throws IOException {
        this.db = db;
        this.user = user;
        this.password = password;
        // Binds only to the loopback address, so only clients on the same machine can connect,
        // whereas SQL Server can accept TCP connections from other hosts.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "tds-listener");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 1433);
        TdsServer s = new TdsServer(port, new Database(System.getProperty("standin.db", "lomag")),
                System.getProperty("standin.user", "sa"), System.getProperty("standin.password", "sa"));
        System.out.println("TDS stand-in listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
            for (Socket s : clients) s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "tds-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; Connection conn = db.connect()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream os = new BufferedOutputStream(s.getOutputStream());
            Session session = new Session(conn);
            TdsOut out = session.out;
            boolean loggedIn = false;
            while (true) {
                byte[] h = new byte[8];
                ByteArrayOutputStream req = new ByteArrayOutputStream();
                do {
                    in.readFully(h);
                    byte[] p = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
                    in.readFully(p);
                    req.write(p);
                } while ((h[1] & 1) == 0);
                int type = h[0];
                if (type == 0x12) {
                    // The pre-login reply is one fixed byte sequence that ignores the client's
                    // pre-login options, whereas SQL Server builds its reply from what the client
                    // sent, including the encryption negotiation.
                    out.write(new byte[] {0, 0, 16, 0, 6, 1, 0, 22, 0, 1, 2, 0, 23, 0, 1, (byte) 0xFF, 10, 50, 0x17, 0x70, 0, 0, 2, 0}, 0, 24);
                } else if (type == 0x10 && !(loggedIn = login(req.toByteArray(), out))) {
                    out.send(os);
                    return;
                } else if (loggedIn && type == 0x01) {
                    session.batch(new String(req.toByteArray(), StandardCharsets.UTF_16LE));
                } else if (loggedIn && type == 0x03) {
                    session.rpc(req.toByteArray());
                } else if (type == 0x06) {
                    out.done(TdsOut.DONE, 0x20, 0, 0);
                }
                out.send(os);
            }
        } catch (Exception e) {
            // client gone
        } finally {
            clients.remove(socket);
        }
    }

    private boolean login(byte[] req, TdsOut out) {
        ByteBuffer b = ByteBuffer.wrap(req).order(ByteOrder.LITTLE_ENDIAN);
        byte[] pw = new byte[(b.getShort(46) & 0xFFFF) * 2];
        for (int i = 0; i < pw.length; i++) {
            int x = (req[(b.getShort(44) & 0xFFFF) + i] ^ 0xA5) & 0xFF;
            pw[i] = (byte) (x << 4 | x >> 4);
        }
        String login = field(req, b, 40);
        if (login.equalsIgnoreCase(user) && new String(pw, StandardCharsets.UTF_16LE).equals(password)) {
            out.login(field(req, b, 68));
            return true;
        }
        out.error(18456, 14, "Login failed for user '" + login + "'.");
        out.done(TdsOut.DONE, TdsOut.ERROR, 0, 0);
        return false;
    }

    private static String field(byte[] req, ByteBuffer b, int at) {
        return new String(req, b.getShort(at) & 0xFFFF, (b.getShort(at + 2) & 0xFFFF) * 2, StandardCharsets.UTF_16LE);
    }
}
