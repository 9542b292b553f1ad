/*
 * Holds the string values put in the "type" field of chat signaling messages: invitation, accept,
 * deny, close, stream type, wrapped signal, and the two renegotiation messages.
 */
package com.intel.webrtc.p2p;

// Chat related message types
class ChatActionType {
    static final String INVITATION = "chat-invitation";
    static final String ACCEPT = "chat-accepted";
    static final String DENY = "chat-denied";
    static final String STOP = "chat-closed";
    static final String STREAM_TYPE = "stream-type";
    static final String SIGNAL = "chat-signal";
    static final String NEGOTIATION_NEEDED = "chat-negotiation-needed";
    static final String NEGOTIATION_ACCEPTED = "chat-negotiation-accepted";
}
