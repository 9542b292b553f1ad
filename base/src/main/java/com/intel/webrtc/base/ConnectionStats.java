/*
 * Turns the raw WebRTC stats reports of one connection into typed per-track entries. fromReports
 * keeps only reports of type "ssrc" and reads four named values from each. It then picks one of
 * four subclasses by direction and media kind. The timestamp of the last ssrc report becomes the
 * time of the whole result, which is a plain holder with public fields.
 */
package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.StatsReport;

/**
 * Statistics of a connection: one entry per media track it sends or receives.
 */
public class ConnectionStats {
    /** Time of the reports, in milliseconds. */
    public double timeStamp;
    /**
     * Entries appear in report order; an ssrc report with neither byte count adds no entry.
     */
    public final List<MediaTrackStats> mediaTracksStatsList = new ArrayList<>();

    public static class MediaTrackStats {
        public String trackId;
        public String ssrcId;
    }

    public static class AudioSenderMediaTrackStats extends MediaTrackStats {
        public long bytesSent;
    }

    public static class AudioReceiverMediaTrackStats extends MediaTrackStats {
        public long bytesReceived;
    }

    public static class VideoSenderMediaTrackStats extends MediaTrackStats {
        public long bytesSent;
    }

    public static class VideoReceiverMediaTrackStats extends MediaTrackStats {
        public long bytesReceived;
    }

    /**
     * Builds the stats from the "ssrc" reports: the direction comes from whether bytes were sent
     * or received, the kind from the media type.
     */
    static ConnectionStats fromReports(StatsReport[] reports) {
        ConnectionStats stats = new ConnectionStats();
        for (StatsReport report : reports) {
            if (!"ssrc".equals(report.type)) {
                continue;
            }
            // Each ssrc report overwrites this value, so it ends as the timestamp of the last one
            // in the array.
            stats.timeStamp = report.timestamp;
            String trackId = null;
            String mediaType = null;
            // Boxed so that null can mark a missing value, which a primitive 0 could not tell
            // apart from a real count of zero.
            Long sent = null;
            Long received = null;
            for (StatsReport.Value value : report.values) {
                switch (value.name) {
                    case "googTrackId":
                        trackId = value.value;
                        break;
                    case "mediaType":
                        mediaType = value.value;
                        break;
                    case "bytesSent":
                        // Long.parseLong throws NumberFormatException on a non-numeric value, and
                        // that ends the whole conversion.
                        sent = Long.parseLong(value.value);
                        break;
                    case "bytesReceived":
                        received = Long.parseLong(value.value);
                        break;
                    default:
                        break;
                }
            }
            MediaTrackStats trackStats;
            // Any media type other than "video", including a missing one, counts as audio.
            boolean video = "video".equals(mediaType);
            // Sent is checked first, so a report carrying both counts becomes a sender entry. For
            // example, bytesSent "500" with mediaType "video" yields a VideoSenderMediaTrackStats
            // with bytesSent 500.
            if (sent != null) {
                if (video) {
                    VideoSenderMediaTrackStats s = new VideoSenderMediaTrackStats();
                    s.bytesSent = sent;
                    trackStats = s;
                } else {
                    AudioSenderMediaTrackStats s = new AudioSenderMediaTrackStats();
                    s.bytesSent = sent;
                    trackStats = s;
                }
            } else if (received != null) {
                if (video) {
                    VideoReceiverMediaTrackStats r = new VideoReceiverMediaTrackStats();
                    r.bytesReceived = received;
                    trackStats = r;
                } else {
                    AudioReceiverMediaTrackStats r = new AudioReceiverMediaTrackStats();
                    r.bytesReceived = received;
                    trackStats = r;
                }
            } else {
                // The report adds no entry, though timeStamp was already taken from it.
                continue;
            }
            trackStats.trackId = trackId;
            // The report's own id, not one of its values, becomes the ssrc id.
            trackStats.ssrcId = report.id;
            stats.mediaTracksStatsList.add(trackStats);
        }
        return stats;
    }
}
