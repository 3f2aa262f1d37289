/*
 * Runnable that, when a Handler runs it, reports a stored ServiceInfoException to the request's
 * listener.
 */
package jp.co.zaltelio.sst.model;

final class FailureDispatcher implements Runnable
{
    private HttpServiceInfoRequest owner;
    private ServiceInfoRequest.ServiceInfoException error;
    FailureDispatcher(HttpServiceInfoRequest owner, ServiceInfoRequest.ServiceInfoException error)
    {
        this.owner = owner;
        this.error = error;
    }

    public final void run()
    {
        // The listener is read at run time, not at construction, so a listener set or cleared
        // after posting takes effect.
        owner.listener.onFailure(owner, error);
    }
}
