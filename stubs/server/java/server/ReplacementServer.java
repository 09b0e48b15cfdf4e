// Replacement server: stands in for the app's backend, which cannot be had here. It answers the
// Retrofit interfaces in src/main/java/api over HTTPS on port 443 of every host name the app uses,
// serves the uploaded files, and runs socket.io for ChatSocketService at cs.app.example. The host
// names reach it through the hosts file stubs/server/hosts (-Djdk.net.hosts.file) and its
// certificate through -Djavax.net.ssl.trustStore, both given to the test JVM by pom.xml.
package server;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    private static final int PORT = 443;
    private static ReplacementServer instance;

    private final Backend backend = new Backend();

    private ReplacementServer() {
    }

    /**
     * Starts the server on first call (empty, apart from the gift catalogue) and returns it; later
     * calls return the same one. Fails if the hosts file, the key store or port 443 cannot be had.
     */
    public static synchronized ReplacementServer start() {
        if (instance == null) {
            ReplacementServer server = new ReplacementServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("replacement server could not start: " + e, e);
            }
            instance = server;
        }
        return instance;
    }

    private void listen() throws Exception {
        // The key pair lies beside the trust store that the build made (stubs/server/make-tls.sh).
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore == null) throw new IllegalStateException("-Djavax.net.ssl.trustStore is not set");
        Path keyStore = Path.of(trustStore).resolveSibling("server.p12");
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        // Where the hosts file points the names: the HTTP hosts and the socket host.
        InetAddress httpAddress = InetAddress.getByName("chat.example");
        InetAddress socketAddress = InetAddress.getByName("cs.app.example");

        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpAddress, PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "replacement-server-http");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();

        Configuration config = new Configuration();
        config.setHostname(socketAddress.getHostAddress());
        config.setPort(PORT);
        config.setKeyStore(Files.newInputStream(keyStore));
        config.setKeyStorePassword(password);
        config.setKeyStoreFormat("PKCS12");
        // A restarted test JVM must rebind at once, with the last run's connections still in TIME_WAIT.
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> {
            synchronized (backend) {
                return new AuthorizationResult(backend.bySocketToken(data.getSingleUrlParam("socket_token")) != null);
            }
        });
        SocketIOServer io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSslHandler(ChannelPipeline pipeline) {
                super.addSslHandler(pipeline);
                // netty-socketio sends the packets of each websocket frame back to the head of the
                // pipeline while the SslHandler is still decoding that frame; the SslHandler would
                // hold them until the frame is freed. Decoded messages therefore go past it.
                pipeline.addFirst(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object message) {
                        if (message instanceof ByteBuf) ctx.fireChannelRead(message);
                        else ctx.pipeline().context(SslHandler.class).fireChannelRead(message);
                    }
                });
            }
        });
        io.addConnectListener(client -> {
            synchronized (backend) {
                Backend.User user = backend.bySocketToken(client.getHandshakeData().getSingleUrlParam("socket_token"));
                if (user == null) {
                    client.disconnect();
                    return;
                }
                client.set("user", user.id);
                client.joinRoom("user:" + user.id);
                backend.online(user, 1);
            }
        });
        io.addDisconnectListener(client -> {
            Long id = client.get("user");
            synchronized (backend) {
                Backend.User user = id == null ? null : backend.users.get(id);
                if (user != null) backend.online(user, -1);
            }
        });
        backend.emitter = (user, counts) -> io.getRoomOperations("user:" + user).sendEvent("conversations", counts);
        io.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Req request = new Req(exchange);
            Object reply;
            synchronized (backend) {
                reply = backend.handle(request);
            }
            if (reply instanceof Backend.StoredFile file) {
                body = file.bytes();
                type = file.contentType();
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Req.Fail fail) {
            code = fail.code;
            body = ("{\"status\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // ---- state a test reads or sets, which the app cannot

    /** The security code last "e-mailed" to this address and not yet used, or null. */
    public String securityCode(String email) {
        synchronized (backend) {
            Backend.Code code = backend.codes.get(email.trim().toLowerCase(java.util.Locale.ROOT));
            return code == null ? null : code.code;
        }
    }

    /** What info.json answers (defaults 129 and false). */
    public void setAppInfo(int versionCode, boolean maintenanceMode) {
        synchronized (backend) {
            backend.versionCode = versionCode;
            backend.maintenanceMode = maintenanceMode;
        }
    }

    /** The id of the user with this e-mail address, or null if there is none. */
    public Long userId(String email) {
        synchronized (backend) {
            for (Backend.User u : backend.users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u.id;
            return null;
        }
    }

    public int tokens(long userId) {
        synchronized (backend) {
            return user(userId).tokenBalance;
        }
    }

    public void setTokens(long userId, int tokens) {
        synchronized (backend) {
            user(userId).tokenBalance = tokens;
        }
    }

    public boolean premium(long userId) {
        synchronized (backend) {
            return user(userId).premiumUntil.isAfter(Backend.now());
        }
    }

    /** Premium for 30 days from now, or none. */
    public void setPremium(long userId, boolean premium) {
        synchronized (backend) {
            user(userId).premiumUntil = premium ? Backend.now().plus(Duration.ofDays(30)) : Backend.now();
        }
    }

    /** Makes an authenticated endpoint (its path, e.g. "/api/v1/like" or "/send_gift") answer 403 to this user. */
    public void refuse(long userId, String path, boolean refused) {
        synchronized (backend) {
            if (refused) backend.refusals.add(userId + " " + path);
            else backend.refusals.remove(userId + " " + path);
        }
    }

    /** Makes a path (e.g. "/info.json") answer this status to everyone, or answer normally again for null. */
    public void fault(String path, Integer status) {
        synchronized (backend) {
            if (status == null) backend.faults.remove(path);
            else backend.faults.put(path, status);
        }
    }

    private Backend.User user(long id) {
        Backend.User u = backend.users.get(id);
        if (u == null) throw new IllegalArgumentException("no user " + id);
        return u;
    }
}
