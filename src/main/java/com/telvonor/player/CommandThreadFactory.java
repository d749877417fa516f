/*
 * Lets TvRemoteCommands.newThread serve as a ThreadFactory by forwarding each request to it.
 */
package com.telvonor.player;

/**
 * 把 {@link TvRemoteCommands#newThread(Runnable)} 包成 {@link java.util.concurrent.ThreadFactory}。
 */
public final class CommandThreadFactory implements java.util.concurrent.ThreadFactory {
    @Override public final Thread newThread(Runnable r) {
        return TvRemoteCommands.newThread(r);
    }
}
