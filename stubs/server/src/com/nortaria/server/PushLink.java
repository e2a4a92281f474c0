/*
 * STAND-IN for the airport dispatch server, written for this project (stubs/server).
 * It is not the real server: it only answers the app's requests from its own data file.
 *
 * PushLink: the TCP push link (the `l_port` that login returns). Frames are a 17-char ASCII
 * header "GSE@00" + 2-char code + "#" + 8-digit body length, then the JSON body. The app sends
 * register (76), heartbeat (77, every 10 s) and release (75). Both sides count the length in UTF-8
 * bytes; this side writes each frame, header and body, in one write. Register is answered with
 * head.errorcode 0, each heartbeat with head.msg 119, and push(json) sends a frame to every
 * registered app.
 */
package com.nortaria.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

final class PushLink {
    private final ServerSocket server;
    private final List<Client> clients = new ArrayList<Client>();
    private volatile boolean running = true;

    private final class Client implements Runnable {
        final Socket sock;
        final OutputStream out;
        volatile boolean registered;
        String who = "";

        Client(Socket s) throws IOException {
            sock = s;
            out = s.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (running) {
                    String body = readFrame(in);
                    if (body == null) break;
                    handle(body);
                }
            } catch (IOException e) {
                // connection dropped
            } finally {
                close();
            }
        }

        void handle(String body) throws IOException {
            String msg = "";
            JSONObject b = null;
            try {
                JSONObject o = new JSONObject(body);
                b = o.optJSONObject("body");
                if (b != null) msg = b.optString("msg");
                if (msg.isEmpty() && o.optJSONObject("head") != null) msg = o.optJSONObject("head").optString("msg");
            } catch (JSONException e) {
                return;
            }
            if (msg.equals("76")) {
                who = b.optString("operatorno") + "/" + b.optString("devicetoken");
                registered = true;
                send("76", reply(-1));
                System.out.println("[stub] push link registered: " + who);
            } else if (msg.equals("77")) {
                send("77", reply(119));
            } else if (msg.equals("75")) {
                send("75", reply(-1));
                System.out.println("[stub] push link released: " + who);
                close();
            }
        }

        synchronized void send(String code, String json) throws IOException {
            out.write(frame(code, json));
            out.flush();
        }

        void close() {
            synchronized (clients) {
                clients.remove(this);
            }
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    PushLink(String host, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "stub-push-accept");
        t.setDaemon(true);
        t.start();
    }

    int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Client c = new Client(s);
                synchronized (clients) {
                    clients.add(c);
                }
                Thread t = new Thread(c, "stub-push-client");
                t.setDaemon(true);
                t.start();
            } catch (SocketException e) {
                return;   // closed by stop()
            } catch (IOException e) {
                System.out.println("[stub] push accept: " + e);
            }
        }
    }

    private static String reply(int msg) {
        try {
            JSONObject head = new JSONObject();
            head.put("errorcode", 0);
            head.put("errormsg", "");
            if (msg >= 0) head.put("msg", msg);
            return new JSONObject().put("head", head).put("body", new JSONObject()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] frame(String code, String json) {
        byte[] body = json.getBytes(Http.UTF8);
        String c = (code + "00").substring(0, 2);
        byte[] head = String.format("GSE@00%s#%08d", c, body.length).getBytes(Http.UTF8);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    /** Reads one frame: the header, then as many body bytes as its length says. */
    static String readFrame(InputStream in) throws IOException {
        byte[] head = new byte[17];
        DataInputStream din = new DataInputStream(in);
        try {
            din.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        String len = new String(head, 9, 8, Http.UTF8);
        int n;
        try {
            n = Integer.parseInt(len);
        } catch (NumberFormatException e) {
            return "";
        }
        byte[] buf = new byte[n];
        din.readFully(buf);
        return new String(buf, Http.UTF8);
    }

    /** Sends a JSON text as a push frame to every registered app; returns how many got it. */
    int push(String json) {
        String code = "00";
        try {
            JSONObject o = new JSONObject(json);
            JSONObject h = o.optJSONObject("head");
            String m = h != null ? h.optString("msg") : o.optString("msg");
            if (m.length() >= 2) code = m.substring(m.length() - 2);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
        List<Client> copy;
        synchronized (clients) {
            copy = new ArrayList<Client>(clients);
        }
        int n = 0;
        for (Client c : copy) {
            if (!c.registered) continue;
            try {
                c.send(code, json);
                n++;
            } catch (IOException e) {
                c.close();
            }
        }
        return n;
    }

    int clientCount() {
        int n = 0;
        synchronized (clients) {
            for (Client c : clients) if (c.registered) n++;
        }
        return n;
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        List<Client> copy;
        synchronized (clients) {
            copy = new ArrayList<Client>(clients);
        }
        for (Client c : copy) c.close();
    }
}
