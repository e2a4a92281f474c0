/*
 * STAND-IN for the airport dispatch server, written for this project (stubs/server).
 * It is not the real server and does not command any machine: it answers the app's requests
 * from its own data file (stubs/server/data/seed.json) so that the app's code can run here.
 *
 * Ports: dispatch HTTP (app default 8008), work-card web (8009), TCP push link (reported to the
 * app as l_port at login). Host and ports are settings; 0 picks a free port.
 *
 * Run:   java com.nortaria.server.StubServer [dataDir] [host] [httpPort] [webPort] [pushPort]
 *        (defaults: stubs/server/data 127.0.0.1 8008 8009 8010)
 * Console (stdin): "approve <AppID>", "reject <AppID>", a JSON line (pushed to every connected
 *        app), "status", "quit".
 * In tests:  StubServer s = StubServer.start(dataDir, "127.0.0.1", 0, 0, 0);
 *            s.getHttpPort(); s.push(json); s.approve(appId); s.stop();
 */
package com.nortaria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private final Store store;
    private final HttpServer http;
    private final HttpServer web;
    private final PushLink pushLink;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String host;

    private StubServer(String dataDir, String host, int httpPort, int webPort, int pushPort)
            throws IOException {
        this.host = host;
        try {
            store = new Store(new File(dataDir));
        } catch (JSONException e) {
            throw new IOException("bad seed.json in " + dataDir + ": " + e.getMessage(), e);
        }
        pushLink = new PushLink(host, pushPort);
        final Api api = new Api(store, this);
        final WebCard card = new WebCard(store);
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex, api, null);
            }
        });
        web = HttpServer.create(new InetSocketAddress(host, webPort), 0);
        web.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex, null, card);
            }
        });
        http.setExecutor(pool);
        web.setExecutor(pool);
        http.start();
        web.start();
    }

    private static void serve(HttpExchange ex, Api api, WebCard card) throws IOException {
        try {
            Http.Req r = Http.parse(ex);
            Http.send(ex, api != null ? api.handle(r) : card.handle(r));
        } catch (Exception e) {
            e.printStackTrace();
            Http.send(ex, new Http.Reply(500, "text/plain; charset=utf-8", e.toString().getBytes(Http.UTF8)));
        } finally {
            ex.close();
        }
    }

    /** Starts the stand-in. Ports of 0 mean "any free port"; read the bound ones with the getters. */
    public static StubServer start(String dataDir, String host, int httpPort, int webPort, int pushPort)
            throws IOException {
        return new StubServer(dataDir, host, httpPort, webPort, pushPort);
    }

    public String getHost() {
        return host;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getWebPort() {
        return web.getAddress().getPort();
    }

    public int getPushPort() {
        return pushLink.getPort();
    }

    /** Sends one JSON object as a framed push to every app registered on the push link. */
    public int push(String json) {
        return pushLink.push(json);
    }

    /** What login reports: UseLongcn (the TCP push link) and UseJpush; by default the link only. */
    volatile boolean useLongcn = true, useJpush = false;

    public void usePush(boolean longcn, boolean jpush) {
        useLongcn = longcn;
        useJpush = jpush;
    }

    /** Number of apps currently registered on the push link. */
    public int pushClients() {
        return pushLink.clientCount();
    }

    /** Pushes from a request handler without holding up its reply. */
    void pushLater(final String json) {
        pool.execute(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
                pushLink.push(json);
            }
        });
    }

    /** Marks a device as verified: cmd 72 then reports result 2 and login accepts its AppID. */
    public void approve(String appId) {
        synchronized (store) {
            store.devices.put(appId, 2);
            store.note("device " + appId + " approved");
        }
    }

    /** Marks a device as rejected: cmd 72 then reports result 3. */
    public void reject(String appId) {
        synchronized (store) {
            store.devices.put(appId, 3);
            store.note("device " + appId + " rejected");
        }
    }

    /** The verification form a device submitted (cmd 73) as JSON, or null if none. */
    public String deviceForm(String appId) {
        synchronized (store) {
            Object form = store.deviceForms.get(appId);
            return form == null ? null : form.toString();
        }
    }

    public void stop() {
        http.stop(0);
        web.stop(0);
        pushLink.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String dataDir = args.length > 0 ? args[0] : "stubs/server/data";
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        int hp = args.length > 2 ? Integer.parseInt(args[2]) : 8008;
        int wp = args.length > 3 ? Integer.parseInt(args[3]) : 8009;
        int pp = args.length > 4 ? Integer.parseInt(args[4]) : 8010;
        StubServer s = start(dataDir, host, hp, wp, pp);
        System.out.println("Dispatch-server STAND-IN on " + host + ": http " + s.getHttpPort()
                + ", work-card web " + s.getWebPort() + ", push " + s.getPushPort() + " (data: " + dataDir + ")");
        System.out.println("Console: approve <AppID> | reject <AppID> | {json} to push | status | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Http.UTF8));
        String line;
        while (true) {
            line = in.readLine();
            if (line == null) {   // no console (stdin closed): keep serving until the process is stopped
                System.out.println("stdin closed; serving until the process is stopped");
                try {
                    Thread.currentThread().join();
                } catch (InterruptedException e) {
                    break;
                }
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit") || line.equals("exit")) break;
            if (line.startsWith("approve ")) {
                s.approve(line.substring(8).trim());
            } else if (line.startsWith("reject ")) {
                s.reject(line.substring(7).trim());
            } else if (line.equals("status")) {
                synchronized (s.store) {
                    System.out.println("devices " + s.store.devices + "; sessions " + s.store.sessions.size()
                            + "; push clients " + s.pushClients());
                }
            } else if (line.startsWith("{")) {
                try {
                    System.out.println("pushed to " + s.push(line) + " app(s)");
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
            } else {
                System.out.println("unknown: " + line);
            }
        }
        s.stop();
        System.out.println("stopped");
    }
}
