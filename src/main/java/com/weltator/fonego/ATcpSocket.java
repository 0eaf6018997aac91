/*
 * Serves one client connection: it reads newline-terminated text commands, routes them to content
 * handlers and writes framed replies back on the same stream. A connection starts unready. The
 * client must send "SYN", receive the SYN-ACK frame and answer "ACK" before any other line is
 * acted on. After the handshake, each line is a four-letter request type, one separator character
 * and a command. The type decides whether the command goes to a stream-style file handler or is
 * parsed as a URI whose scheme picks the handler. When reading fails or the peer closes the
 * connection, the loop ends and the server is told through clientQuit().
 */
package com.weltator.fonego;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ATcpSocket implements Runnable {
    private Socket mSocket;
    private ATcpServer mServer;
    private InputStream mReader;
    private OutputStream mWriter;
    /**
     * False until proceedHandshake() reads "ACK"; while it is false, every line except "SYN" is
     * ignored.
     */
    private boolean mReady;
    /**
     * Request type of the latest line; response() echoes it in each reply frame, and the "fileio"
     * handler receives it as well.
     */
    private String mRequest;
    private Lock lock = new ReentrantLock();

    ATcpSocket(Socket socket, ATcpServer server)
    {
        mSocket = socket;
        mServer = server;
        try
        {
            mReader = mSocket.getInputStream();
            mWriter = mSocket.getOutputStream();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        mReady = false;
    }

    /**
     * Returns the bytes before the next '\n', decoded with the platform default charset, or null
     * when the stream ends or a read throws before a newline arrives. Bytes are read one at a
     * time, so nothing past the newline is consumed. This leaves whatever follows in mReader for
     * handlers that are given the stream, such as FileIO.writeFile. A '\r' before the newline
     * stays in the returned line.
     */
    private String readLine()
    {
        String line = null;

        byte[] data = new byte[1 * 1024 * 1024]; // 逐字节读取，一行总大小不能超过1M
        int j = 0;

        try
        {
            while (mReader.read(data, j, 1) >= 0) // blocked here
            {
                if (data[j] == '\n')
                {
                    line = new String(data, 0, j);
                    return line;
                }
                else
                {
                    j++;
                    if (j > 1 * 1024 * 1024) // 数据太大
                    {
                        Log.e("FoneGo", "Too much bytes in one line");
                        return line;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("FoneGo", "Can not read cmd line:" + e.toString());
        }

        return line;

    }

    /**
     * Loops until mSocket becomes null. A null line closes the socket and nulls it, and the next
     * pass breaks out; an exception nulls it and breaks directly. Either way clientQuit() runs
     * once per connection.
     */
    @Override
    public void run() {
        String line;
        while (true)
        {
            if (mSocket == null)
            {
                break;
            }

            if (!mSocket.isConnected() ||
                    mSocket.isInputShutdown() ||
                    mSocket.isOutputShutdown())
            {
                continue;
            }

            try
            {
                line = readLine();
                if (line == null) // encounter error or client abort the connection
                {
                    // Each half is shut down only if it is still open, then the socket is closed;
                    // nulling mSocket makes the top of the loop exit.
                    if (mSocket != null)
                    {
                        if (mSocket.isConnected())
                        {
                            if (!mSocket.isInputShutdown())
                            {
                                mSocket.shutdownInput();
                            }

                            if (!mSocket.isOutputShutdown())
                            {
                                mSocket.shutdownOutput();
                            }
                            mSocket.close();
                        }
                        mSocket = null;
                    }

                    continue;
                }

                if(line.length() == 0)
                {
                    continue;
                }

                Log.v("FoneGo", "Got a request: " + line);
                // Records that a client has sent a request, which keeps AppStart's startup timeout
                // from closing the app.
                lock.lock();
                AppStart.isConnectSuccess = true;
                lock.unlock();

                if (mReady)
                {
                    // A line needs four type characters plus one separator. Anything shorter, such
                    // as a bare "READ", is dropped without a reply.
                    if(line.length() < 5)
                    {
                        continue;
                    }
                    mRequest = line.substring(0, 4); // request type, e.g. READ, PUSH or PULL
                    // Skips the type and its separator: for "PULL file /a" the type is "PULL" and
                    // the command passed on is "file /a".
                    dispatchCommand(line.substring(5));
                }
                else
                {
                    dispatchCommand(line);
                }
            }
            catch (Exception e)
            {
                mSocket = null;
                Log.e("Fonego","Exception e : " + e);
                break;
            }
        }

        Log.v("FoneGo", "A client quit");
        mServer.clientQuit(this);
    }

    /**
     * Before the handshake, only the exact line "SYN" is acted on. After it, READ, PUSH and PULL
     * take commands whose handlers write to mWriter themselves, and a command that matches none of
     * their prefixes gets no reply. Any other request type parses the command as a URI and sends
     * exactly one framed reply.
     */
    private void dispatchCommand(String cmd)
    {
        if (mReady)
        {
            switch (mRequest)
                {
                    case "READ":
                        if(cmd.startsWith("file "))
                        {
                            FileIO.dread(cmd.substring(5), mWriter);
                        }
                        break;
                    case "PUSH":
                        if (cmd.startsWith("file "))
                        {
                            FileIO.writeFile(cmd.substring(5), mReader, mWriter);
                        }
                        break;
                    case "PULL":
                        // Requires more than four characters so that substring(5) has a separator
                        // to skip; "mmsp 7" gives type "mmsp" and the argument "7".
                        String commandType = cmd.length() > 4 ? cmd.substring(0, 4) : "";
                        if (commandType.equals("file"))
                        {
                            FileIO.simpleRequest(cmd.substring(5), mWriter);
                        }
                        else if (commandType.equals("mmsp"))
                        {
                            FileIO.mmsPartRead(cmd.substring(5), mWriter);
                        }
                        break;
                    default:
                        Uri uri = Uri.parse(cmd);
                        String scheme = uri.getScheme();
                        String result = "";
                        // A command with no scheme, such as a bare path, still gets an empty
                        // reply, so the client is not left waiting.
                        if (scheme == null)
                        {
                            Log.v("FoneGo", "Invalid scheme " + scheme);
                            response("");
                            return;
                        }
                        switch (scheme)
                        {
                            case "contact":
                                result = Contact.handleRequest(uri);
                                break;
                            case "audio":
                                result = Audio.handleRequest(uri);
                                break;
                            case "image":
                                result = Image.handleRequest(uri);
                                break;
                            case "video":
                                result = Video.handleRequest(uri);
                                break;
                            case "fileio":
                                result = FileIO.handleRequest(uri, mRequest);
                                break;
                            case "call":
                                result = Call.handleRequest(uri);
                                break;
                            case "sms":
                                result = SMS.handleRequest(uri);
                                break;
                            case "file":
                                result = File.handleRequest(uri);
                                break;
                            case "misc":
                                Log.v("FoneGo", "0004");
                                result = Misc.handleRequest(uri);
                                break;
                            case "permission":
                                result = new Permission(FoneService.mContext).handleRequest(uri);
                                break;
                            case "license":
                                result = AppStart.license();
                                break;
                            // An unknown scheme leaves result as "" and is answered with an empty
                            // payload.
                            default:
                                break;
                        }
                        Log.v("FoneGo", "Cmd finished");
                        response(result);
                        break;
                }
        }
        else if (cmd.equals("SYN"))
        {
            proceedHandshake();
        }

    }

    /**
     * Frames a reply as "FCS", a 10-digit zero-padded length, "#", the request type, "#" and the
     * UTF-8 payload; the length counts the whole frame, header included. For type "READ" and a
     * 10-byte payload, len is 3+10+1+4+1+10 = 29, so the header is "FCS0000000029". Write errors
     * are only logged.
     */
    private void response(String cmdExecuteResult)
    {
        try
        {
            // The length is taken from the encoded bytes rather than the string, so multi-byte
            // characters are counted correctly.
            byte[] payload = cmdExecuteResult.getBytes("UTF-8");
            int len = 3 + 10 + 1 + mRequest.length() + 1 + payload.length; // "FCS" + len(10bytes) + "#" + mRequest.length() + "#" + payload.length

            mWriter.write(String.format("FCS%010d", len).getBytes());
            mWriter.write("#".getBytes());
            mWriter.write(mRequest.getBytes());
            mWriter.write("#".getBytes());
            mWriter.write(payload);
            mWriter.flush();

            Log.e("FoneGo", "Response sent");
        }
        catch (Exception e)
        {
            Log.e("FoneGo", "Exception while sending response: " + e.toString());
        }
    }

    /**
     * Sends the frame "FCS0000000021#SYN-ACK", where 21 is 3+10+1+7 because the frame has no
     * request-type field, then blocks for the client's next line. Only an exact "ACK" sets mReady.
     * Any other answer, or an exception, leaves the connection unready, so a later "SYN" starts
     * the handshake again.
     */
    private void proceedHandshake()
    {
        try
        {
            mWriter.write(String.format("FCS%010d", 21).getBytes());
            mWriter.write("#".getBytes());
            mWriter.write("SYN-ACK".getBytes());
            mWriter.flush();
            String ack = readLine();
            if ((ack != null) && ack.equals("ACK"))
            {
                mReady = true;
            }
        }
        catch (Exception e)
        {
            return;
        }
    }
}
