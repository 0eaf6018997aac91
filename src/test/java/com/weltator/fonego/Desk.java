package com.weltator.fonego;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.os.Process;

import com.weltator.fonego.stubs.Phone;

import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/** Test helper: the desktop's end of the socket, over the phone of stubs/, started as the desktop starts it. */
class Desk implements Closeable {
    final Phone phone;
    final int port;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    Desk(boolean connect) throws IOException {
        AppStart.isConnectSuccess = false; // a new process
        ShadowProcess.clearKilledProcesses();
        phone = new Phone();
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        phone.start(port);
        if (connect) {
            connect();
        }
    }

    Socket open() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                phone.step(20);
            }
        }
    }

    void connect() throws IOException {
        socket = open();
        in = socket.getInputStream();
        out = socket.getOutputStream();
        send("SYN");
        assertEquals("FCS0000000021#SYN-ACK", new String(read(21), UTF_8));
        send("ACK");
    }

    void send(String line) throws IOException {
        write((line + "\n").getBytes(UTF_8));
    }

    void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /** n bytes of the answer, driving the phone while they come */
    byte[] read(int n) throws IOException {
        byte[] data = new byte[n];
        for (int got = 0, waits = 0; got < n; ) {
            if (in.available() > 0) {
                got += in.read(data, got, Math.min(in.available(), n - got));
            } else if (waits++ < 1000) {
                phone.step(10);
            } else {
                throw new IOException("no answer");
            }
        }
        return data;
    }

    /** A URI request with its 4-character id; the answer's payload */
    String ask(String id, String request) throws IOException {
        send(id + " " + request);
        int length = Integer.parseInt(new String(read(13), UTF_8).substring(3));
        String answer = new String(read(length - 13), UTF_8);
        assertEquals("#" + id + "#", answer.substring(0, 6));
        return answer.substring(6);
    }

    /** The chunks of a PULL, each "length\n" and data, up to "0\n" */
    byte[] pull(String request) throws IOException {
        send("PULL " + request);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        while (true) {
            StringBuilder line = new StringBuilder();
            for (char c; (c = (char) read(1)[0]) != '\n'; ) {
                line.append(c);
            }
            int length = Integer.parseInt(line.toString());
            if (length == 0) {
                return all.toByteArray();
            }
            all.write(read(length));
        }
    }

    void leave() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    /** A file of the phone's external storage, with data */
    File file(String path, byte[] data) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** How many of this process's descriptors are open on f (Linux's /proc/self/fd) */
    static long descriptorsOn(File f) throws IOException {
        Path path = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Override
    public void close() throws IOException {
        leave();
        // until the app has ended as it does when its last client leaves, so that nothing of it reaches the next test
        for (int i = 0; i < 100 && (!phone.services.isEmpty() || socket != null && !ShadowProcess.wasKilled(Process.myPid())); i++) {
            phone.step(20);
        }
    }
}
