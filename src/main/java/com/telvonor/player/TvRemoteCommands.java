/*
 * Threads that run the TV remote's commands (loading playlists, switching channels) off the main
 * thread, numbered in start order.
 */
package com.telvonor.player;

import java.util.concurrent.atomic.AtomicInteger;

public final class TvRemoteCommands {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private TvRemoteCommands() {}

    public static Thread newThread(Runnable r) {
        Thread t = new Thread(r, "tv-remote-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
