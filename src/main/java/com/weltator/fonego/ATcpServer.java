/*
 * Runs a TCP listener bound to the loopback address and hands each accepted connection to an
 * ATcpSocket running on its own thread. run() must execute on a dedicated thread because accept()
 * blocks. stop() ends that thread by raising mStop and then opening one throwaway connection, so
 * the blocked accept() returns and the loop sees the flag. The accept loop and clientQuit() both
 * synchronize on this object around mSockets. The size of mSockets drives the notification: it is
 * switched on when the first client arrives. When the last client leaves, the notification is
 * cleared, the service is stopped and the app exits.
 */
package com.weltator.fonego;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ATcpServer implements Runnable {
    private ServerSocket mTcpServer;
    private int mPort;
    /**
     * Volatile because stop() writes it on a helper thread while the accept loop reads it on the
     * server thread.
     */
    private volatile boolean mStop;
    private List<ATcpSocket> mSockets;
    private List<Thread> mClients;
    private FoneService mService;

    ATcpServer(int port, FoneService service)
    {
        mPort = port;
        mStop = false;
        mClients = new ArrayList<>();
        mSockets = new ArrayList<>();
        mService = service;
    }

    @Override
    public void run() {
        try
        {
            Log.v("FoneGo", "Start socket server on port " + mPort);
            // Only connections to the loopback interface are accepted, and up to 50 connections
            // may wait in the backlog.
            mTcpServer = new ServerSocket(mPort, 50, InetAddress.getLoopbackAddress());

            while (mStop == false)
            {
                Socket socket = mTcpServer.accept();
                // The connection that wakes accept() after stop() is closed at once instead of
                // getting a client thread.
                if (mStop) // the connection of stop()
                {
                    socket.close();
                    break;
                }
                Log.v("FoneGo", "Connection to a client established");
                synchronized (this) // clientQuit counts the clients too
                {
                    // The count is checked before the new socket is added, so an empty list means
                    // this is the first live client.
                    if(mSockets.size() == 0)
                    {
                        FoneNotification.updateNotification(true);
                    }
                    ATcpSocket clientSocket = new ATcpSocket(socket, this);
                    Thread client = new Thread(clientSocket);
                    mClients.add(client);
                    mSockets.add(clientSocket);
                    client.start();
                }
            }
        }
        catch (IOException e)
        {
            String msg = e.getMessage();
            Log.e("FoneGo", "Socket server ended: " + msg);
        }
        finally
        {
            try
            {
                if (mTcpServer != null) mTcpServer.close();
            }
            catch (IOException e)
            {
                Log.e("FoneGo", "Can not close socket server: " + e.toString());
            }
        }
    }

    public void stop()
    {
        // connect once to unblock accept() so the loop sees mStop
        new Thread(()->{
            try
            {
                // The flag is set before connecting, so accept() can only return this connection
                // after the flag is already true.
                mStop = true;
                Socket sock = new Socket(mTcpServer.getInetAddress(), mPort);
                sock.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Called once by each client thread as it ends; removal and the empty check happen under the
     * same lock the accept loop uses when adding.
     */
    public synchronized void clientQuit(ATcpSocket socket)
    {
        mSockets.remove(socket);
        if(mSockets.size() == 0)
        {
            Log.v("FoneGo", "All clients quit");
            FoneNotification.updateNotification(false);
            mService.stopSelf();
            AppManager.getAppManager().AppExit(FoneService.mContext);
            Log.v("FoneGo", "Activity Finish");
        }
    }
}
