// Stand-in for an IP camera (a device), for this machine only: serves the JPEG files it is given,
// in turn, as an MJPEG stream over HTTP (multipart/x-mixed-replace), five frames a second.
// Run: java stubs/server/IpCamServer.java PORT FRAME.jpg [FRAME.jpg ...]
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IpCamServer {
    private final ServerSocket server;

    public IpCamServer(int port, byte[]... frames) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread viewer = new Thread(() -> stream(socket, frames));
                    viewer.setDaemon(true);
                    viewer.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        byte[][] frames = new byte[args.length - 1][];
        for (int i = 1; i < args.length; i++) {
            frames[i - 1] = Files.readAllBytes(Paths.get(args[i]));
        }
        new IpCamServer(Integer.parseInt(args[0]), frames);
        System.out.println("camera on http://127.0.0.1:" + args[0] + "/");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private static void stream(Socket socket, byte[][] frames) {
        try (Socket s = socket) {
            s.getInputStream().read(new byte[4096]);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n").getBytes());
            for (int i = 0; ; i = (i + 1) % frames.length) {
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frames[i].length + "\r\n\r\n").getBytes());
                out.write(frames[i]);
                out.write("\r\n".getBytes());
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("viewer left: " + e.getMessage());
        }
    }
}
