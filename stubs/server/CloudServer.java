// Small working replacement for the cloud server (not available here), for this machine only.
// It speaks the panel's line protocol: each line is "<ReaderID padded to 10 with 0><code>"; it
// keeps each reader's state (armed PV1/PV0, intrusion IA, SOS SO, lift EL), prints it and
// acknowledges with "<id>PV", "<id>IA", "<id>SO" or "<id>EL"; a heartbeat "HP" is answered with
// "<id>HP<hcho>,<co2>,<pm25>", the readings given at start. It also listens on the SOS release
// port and prints each command received there.
// Run: java stubs/server/CloudServer.java PORT HCHO CO2 PM25 [RELEASE_PORT, default 4660]
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<String> releases = new CopyOnWriteArrayList<>();
    public final Map<String, String> states = new ConcurrentHashMap<>();
    private final String readings;
    private final ServerSocket lines, release;

    public CloudServer(int port, int releasePort, String hcho, String co2, String pm25) throws IOException {
        readings = hcho + "," + co2 + "," + pm25;
        InetAddress local = InetAddress.getLoopbackAddress();
        lines = new ServerSocket(port, 50, local);
        release = new ServerSocket(releasePort, 50, local);
        accept(lines, this::serveLines);
        accept(release, this::serveRelease);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new CloudServer(Integer.parseInt(args[0]), args.length > 4 ? Integer.parseInt(args[4]) : 4660, args[1], args[2], args[3]);
        System.out.println("cloud server on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return lines.getLocalPort();
    }

    public void close() throws IOException {
        lines.close();
        release.close();
    }

    private interface Session {
        void serve(Socket socket) throws IOException;
    }

    private static void accept(ServerSocket server, Session session) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread client = new Thread(() -> {
                        try (Socket s = socket) {
                            session.serve(s);
                        } catch (IOException e) {
                            System.out.println("connection closed: " + e.getMessage());
                        }
                    });
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveLines(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        Writer out = new OutputStreamWriter(socket.getOutputStream());
        String line;
        while ((line = in.readLine()) != null) {
            received.add(line);
            if (line.length() < 12) {
                continue;
            }
            String id = line.substring(0, 10), code = line.substring(10);
            String answer = code.substring(0, 2);
            switch (answer) {
                case "PV":
                    states.put(id + ".armed", code.equals("PV1") ? "yes" : "no");
                    break;
                case "IA":
                    states.put(id + ".intrusion", "yes");
                    break;
                case "SO":
                    states.put(id + ".sos", "yes");
                    break;
                case "EL":
                    states.put(id + ".lift", "called");
                    break;
                case "HP":
                    answer = "HP" + readings;
                    break;
                default:
                    continue;
            }
            System.out.println(line + " -> " + states);
            out.write(id + answer + "\n");
            out.flush();
        }
    }

    private void serveRelease(Socket socket) throws IOException {
        byte[] buffer = new byte[64];
        int n = socket.getInputStream().read(buffer);
        if (n > 0) {
            String command = new String(buffer, 0, n);
            releases.add(command);
            System.out.println("release: " + command);
        }
    }
}
