/*
 * Creates ServiceInfoRequest instances, so the transport can be chosen outside the caller.
 */
package jp.co.zaltelio.sst.model;

public interface RequestFactory {
    ServiceInfoRequest createRequest();
}
