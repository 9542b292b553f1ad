package com.intel.webrtc.p2p;

import com.intel.webrtc.base.WoogeenException;

/**
 * WoogeenP2PException is thrown when an error occurred during P2P-related operation.
 * <p>
 * An object of this class represents an error returned during P2P-related operation.
 * <p>
 */
public class WoogeenP2PException extends WoogeenException {
    private Code code;

    public WoogeenP2PException(String message, Code errorCode) {
        super(message);
        code = errorCode;
    }

    /**
     * The message is the constant's name, for example "P2P_CONN_AUTH_FAILED", not its number 2121.
     */
    public WoogeenP2PException(Code errorCode) {
        super(errorCode.toString());
        code = errorCode;
    }

    public Code getCode() {
        return code;
    }

    public enum Code {
        /**
         * Unknown connection error
         */
        P2P_CONN_SERVER_UNKNOWN(2100),
        /**
         * The server is not supported by the client.
         */
        P2P_CONN_SERVER_NOT_SUPPORTED(2103),
        /**
         * Client is not initialized.
         */
        P2P_CONN_CLIENT_NOT_INITIALIZED(2111),
        /**
         * User authentication failed.
         */
        P2P_CONN_AUTH_FAILED(2121),
        /**
         * Message target is unreachable.
         */
        P2P_MESSAGING_TARGET_UNREACHABLE(2201),
        /**
         * The requested operation is not allowed in the client's current state.
         */
        P2P_CLIENT_INVALID_STATE(2403),
        /**
         * The code is not one of the codes listed above.
         */
        P2P_CODE_UNKNOWN(9999),;

        /**
         * getValue and valueOf round-trip for every listed code. For example, 2403 maps to
         * P2P_CLIENT_INVALID_STATE and back to 2403.
         */
        private final int value;

        private Code(final int v) {
            this.value = v;
        }

        /**
         * Maps a numeric code to its constant. Any unlisted number, including 0 or a negative
         * value, yields P2P_CODE_UNKNOWN, so a new constant needs its own case here. This overload
         * sits beside the enum's built-in valueOf(String).
         */
        public final static Code valueOf(final int value) {
            switch (value) {
            case 2100:
                return P2P_CONN_SERVER_UNKNOWN;
            case 2103:
                return P2P_CONN_SERVER_NOT_SUPPORTED;
            case 2111:
                return P2P_CONN_CLIENT_NOT_INITIALIZED;
            case 2121:
                return P2P_CONN_AUTH_FAILED;
            case 2201:
                return P2P_MESSAGING_TARGET_UNREACHABLE;
            case 2403:
                return P2P_CLIENT_INVALID_STATE;
            default:
                return P2P_CODE_UNKNOWN;
            }
        }

        public final int getValue() {
            return value;
        }
    };
}
