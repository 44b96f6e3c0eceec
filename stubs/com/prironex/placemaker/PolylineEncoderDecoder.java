/*
 * Stand-in for HERE's flexible-polyline library (PolylineEncoderDecoder), which no registry serves:
 * decode only, written from the published format description. An encoded string is a header
 * (format version 1, then one value packing precision in bits 0-3, third-dimension kind in bits
 * 4-6 and third-dimension precision in bits 7-10) followed, per point, by the zigzag-encoded
 * deltas of lat, lng [and z]. Every value is written as 5-bit little-endian chunks, one character
 * each from a URL-safe base64 alphabet, bit 0x20 meaning "more chunks follow".
 */
package com.prironex.placemaker;

import java.util.ArrayList;
import java.util.List;

public class PolylineEncoderDecoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    public static List<LatLngZ> decode(String encoded) {
        int[] pos = {0};
        if (next(encoded, pos) != 1) {
            throw new IllegalArgumentException("Invalid format version");
        }
        long header = next(encoded, pos);
        double precision = Math.pow(10, header & 15);
        boolean hasZ = ((header >> 4) & 7) != 0;
        double zPrecision = Math.pow(10, (header >> 7) & 15);
        List<LatLngZ> points = new ArrayList<>();
        long lat = 0, lng = 0, z = 0;
        while (pos[0] < encoded.length()) {
            lat += unzigzag(next(encoded, pos));
            lng += unzigzag(next(encoded, pos));
            if (hasZ) {
                z += unzigzag(next(encoded, pos));
            }
            points.add(new LatLngZ(lat / precision, lng / precision, z / zPrecision));
        }
        return points;
    }

    // Reads one unsigned varint starting at pos[0] and moves pos[0] past it.
    private static long next(String encoded, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 5) {
            int chunk = ALPHABET.indexOf(encoded.charAt(pos[0]++));
            if (chunk < 0) {
                throw new IllegalArgumentException("Invalid character in polyline");
            }
            value |= (long) (chunk & 0x1F) << shift;
            if ((chunk & 0x20) == 0) {
                return value;
            }
        }
    }

    private static long unzigzag(long value) {
        return (value & 1) != 0 ? ~(value >> 1) : value >> 1;
    }

    public static class LatLngZ {
        public final double lat;
        public final double lng;
        public final double z;

        public LatLngZ(double lat, double lng, double z) {
            this.lat = lat;
            this.lng = lng;
            this.z = z;
        }
    }
}
