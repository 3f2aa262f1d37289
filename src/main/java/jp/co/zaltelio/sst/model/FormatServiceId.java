/*
 * Value pair of format id and service id that names one service in the request list and in the
 * database.
 */
package jp.co.zaltelio.sst.model;

public final class FormatServiceId {
    public FormatServiceId(int formatId, int serviceId)
    {
        this.formatId  = formatId;
        this.serviceId = serviceId;
    }
    int formatId;
    int serviceId;
}
