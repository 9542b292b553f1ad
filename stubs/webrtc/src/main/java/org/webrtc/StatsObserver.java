/*
 * Stand-in for the native WebRTC library's StatsObserver.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
