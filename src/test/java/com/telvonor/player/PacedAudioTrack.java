package com.telvonor.player;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the sound device: Robolectric's AudioTrack plays every byte the moment it is
 * written, so any stream ends as soon as it loads. This one plays at the track's sample rate on
 * the test clock, as a device would.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long startedAt = -1;

    @Implementation @Override protected void play() {
        super.play();
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation @Override protected void flush() {
        super.flush();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation @Override protected int getPlaybackHeadPosition() {
        long played = startedAt < 0 ? 0 : (SystemClock.uptimeMillis() - startedAt) * track.getSampleRate() / 1000;
        return (int) Math.min(super.getPlaybackHeadPosition(), played);
    }
}
