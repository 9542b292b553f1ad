/*
 * Stand-in for the native WebRTC library's EglBase: no EGL here, only the context handle that an
 * app passes on.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
