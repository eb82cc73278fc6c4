/*
 * Accepts local HTTP connections on a loopback-only server socket and hands each one to a
 * WorkerThread run on a fixed pool of five threads, until accepting fails or the thread is
 * interrupted.
 */
package net.qualelia.androidfree.http;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.qualelia.androidfree.HPSharedData;

public class RequestListenerThread extends Thread {

    private final ServerSocket serversocket;
    private final Context context;

    public RequestListenerThread(final int port, Context context) throws IOException {
        // The socket accepts only loopback connections. With port 0 the system picks a free port,
        // so the actual port is read back and published through HPSharedData for building request
        // URLs.
        this.serversocket = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
        HPSharedData.getInstance().setServerPort(serversocket.getLocalPort());
        this.context = context;
    }

    @Override
    public void run() {
        System.out.println("Listening on port " + this.serversocket.getLocalPort());
        // WorkerThread is used as a plain Runnable here, so at most five connections are served at
        // once and further ones wait in the pool's queue.
        ExecutorService exec = Executors.newFixedThreadPool(5);
        while (!Thread.interrupted()) {
        	try {
        		// Set up HTTP connection
                Socket socket = this.serversocket.accept();
                System.out.println("Incoming connection from " + socket.getInetAddress());
                
                // Start worker thread
                Thread t = new WorkerThread(socket, context);
                exec.execute(t);
                
        	} catch (InterruptedIOException ex) {
                ex.printStackTrace();
                break;
            } catch (IOException e) {
            	System.err.println("I/O error initialising connection thread: " 
                        + e.getMessage());
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // Any accept failure ends the loop; shutdown lets queued and running workers finish, and
        // closing the server socket frees the port.
        exec.shutdown();
        try {
            serversocket.close();
        } catch (IOException e) {
        }
    }
}
