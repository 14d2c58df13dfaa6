/*
 * Scans an inclusive range of IPv4 addresses for a listening database port. setNetwork has to run
 * before the task starts; otherwise both bounds stay 0 and only address 0 is probed.
 * doInBackground spreads the addresses over 32 worker threads that take them from a shared
 * counter. Each host that answers is sent with publishProgress and reaches the activity on the UI
 * thread. A normal end marks the task finished and calls finishHostSearch, while a cancel only
 * marks it finished.
 */
package com.telbenor.lomag.lomagweb.network_discovery;

import android.os.AsyncTask;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Searches the local network for database servers: every address from network_start to
 * network_end is probed on the saved SQL Server port, and each host that accepts the connection
 * goes to MainActivity.addHost. The end of the search (or its cancelling) sets finished.
 */
public class DiscoveryAsyncTask extends AsyncTask<Void, HostBean, Void> {

    /**
     * Each silent address costs up to 300 ms. With 32 threads, a range of 256 addresses takes 8
     * rounds, about 2.4 s, plus the time for host-name lookups.
     */
    private static final int TIMEOUT_MS = 300;
    private static final int THREADS = 32;

    private final MainActivity activity;
    private final int port;
    private long networkStart;
    private long networkEnd;
    /**
     * Volatile, so a read of isFinished from another thread sees the write made on the UI thread.
     */
    private volatile boolean finished = false;

    public DiscoveryAsyncTask(MainActivity activity) {
        this.activity = activity;
        // Used when the saved port text is not a number; trim lets a value like " 1433 " still
        // parse.
        int savedPort = 1433;
        try {
            savedPort = Integer.parseInt(new DefaultDataMemory(activity).getDefaultPortNr().trim());
        } catch (NumberFormatException ignored) {
        }
        this.port = savedPort;
    }

    /**
     * Both bounds are unsigned 32-bit addresses, as getUnsignedLongFromIp produces them, and both
     * are probed.
     */
    public void setNetwork(long networkIp, long networkStart, long networkEnd) {
        this.networkStart = networkStart;
        this.networkEnd = networkEnd;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // getAndIncrement hands each address to exactly one worker, so no address is probed twice.
        final AtomicLong next = new AtomicLong(networkStart);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        for (int i = 0; i < THREADS; i++) {
            pool.execute(() -> {
                long ip;
                // The cancel flag is checked before each address, so after a cancel each thread
                // stops once its current probe ends.
                while (!isCancelled() && (ip = next.getAndIncrement()) <= networkEnd) {
                    probe(ip);
                }
            });
        }
        pool.shutdown();
        try {
            // Blocks until every worker has finished; an interrupt instead stops the workers
            // through shutdownNow.
            pool.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            pool.shutdownNow();
        }
        return null;
    }

    private void probe(long ip) {
        Socket socket = new Socket();
        try {
            // Splits the address into four bytes, highest first, with each cast keeping the low 8
            // bits; e.g. 3232235786 becomes 192.168.1.10.
            InetAddress address = InetAddress.getByAddress(new byte[]{
                    (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip});
            // Returns only if something accepts on the port within the timeout; a refusal or
            // timeout throws IOException and the address is skipped.
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            HostBean host = new HostBean();
            host.ipAddress = address.getHostAddress();
            // May do a reverse lookup and falls back to the address text; it runs on the worker
            // thread, not the UI thread.
            host.hostname = address.getCanonicalHostName();
            publishProgress(host);
        } catch (IOException ignored) {
            // nothing listens there
        } finally {
            try {
                // Runs whether the connect worked or not, so no socket stays open.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onProgressUpdate(HostBean... hosts) {
        for (HostBean host : hosts) {
            activity.addHost(host);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(LomagApplication.APP_TAG, "DiscoveryAsyncTask - search finished");
        // Set before finishHostSearch runs, so the activity already sees the search as finished.
        finished = true;
        activity.finishHostSearch();
    }

    @Override
    protected void onCancelled(Void result) {
        finished = true;
    }
}
