/*
 * Creates a new HttpServiceInfoRequest for each createRequest call.
 */
package jp.co.zaltelio.sst.model;

public final class HttpRequestFactory implements RequestFactory {
    public ServiceInfoRequest createRequest()
    {
        return new HttpServiceInfoRequest();
    }
}
