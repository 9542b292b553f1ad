/*
 * Stand-in for the native WebRTC library's VideoRenderer: hands each frame of a track to its
 * callbacks.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** One frame in I420: planes Y, U and V. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }

        /** Splits an NV21 frame (Y plane, then V and U interleaved) into I420 planes. */
        static I420Frame fromNv21(int width, int height, byte[] nv21) {
            int ySize = width * height;
            int chromaWidth = (width + 1) / 2;
            int chromaSize = chromaWidth * ((height + 1) / 2);
            byte[] u = new byte[chromaSize];
            byte[] v = new byte[chromaSize];
            for (int i = 0; i < chromaSize && ySize + 2 * i + 1 < nv21.length; i++) {
                v[i] = nv21[ySize + 2 * i];
                u[i] = nv21[ySize + 2 * i + 1];
            }
            ByteBuffer y = ByteBuffer.wrap(nv21, 0, Math.min(ySize, nv21.length)).slice();
            return new I420Frame(width, height, new int[] {width, chromaWidth, chromaWidth},
                    new ByteBuffer[] {y, ByteBuffer.wrap(u), ByteBuffer.wrap(v)});
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
