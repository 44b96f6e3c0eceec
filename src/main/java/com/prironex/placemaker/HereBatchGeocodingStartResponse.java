/*
 * Maps the XML of a batch geocoding job, whether just started or polled; every element is optional
 * and unknown elements are ignored, so a missing part leaves its field null.
 */
package com.prironex.placemaker;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * SimpleXML model of a HERE Batch Geocoder 6.2 job answer:
 * SearchBatch/Response/MetaInfo/RequestId and SearchBatch/Response/Status.
 */
@Root(name = "SearchBatch", strict = false)
public class HereBatchGeocodingStartResponse {

    @Element(name = "Response", required = false)
    public Response response;

    @Root(strict = false)
    public static class Response {
        @Element(name = "MetaInfo", required = false)
        public MetaInfo metaInfo;

        @Element(name = "Status", required = false)
        public String status;
    }

    @Root(strict = false)
    public static class MetaInfo {
        /**
         * The job id that the status and result calls put into their url.
         */
        @Element(name = "RequestId", required = false)
        public String requestId;
    }
}
