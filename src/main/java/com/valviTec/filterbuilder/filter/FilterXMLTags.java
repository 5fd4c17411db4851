/*
 * Shared string constants for the XML element, attribute and value names used in filter messages:
 * request and response headers, status values, subscription and client actions, and error
 * descriptions.
 */
package com.valviTec.filterbuilder.filter;

/**
 * XML tag, attribute and value names used by the filters.
 */
public final class FilterXMLTags
{
    /**
     * The private constructor stops instances from being made; only the static constants are meant
     * to be used.
     */
    private FilterXMLTags()
    {
    };

    /**
     * XML names are case-sensitive, so these values must match exactly; changing one changes what
     * every filter using it writes and looks up.
     */
    public static final String REQUEST = "Request";
    public static final String RESPONSE = "Response";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String ACTION = "action";
    public static final String MESSAGE_ID = "messageId";
    public static final String SYSTEM_ID = "systemId";
    public static final String LANGUAGE_ID = "language";
    public static final String FILTER_ID = "filterId";
    public static final String SERVICE = "service";
    public static final String TIME = "time";
    public static final String STATUS = "status";
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String PAYLOAD = "Payload";
    public static final String BROADCAST = "Broadcast";

    public static final String PING_ACTION = "Ping";

    public static final String INIT_SUBSCRIPTION_ACTION = "InitSubscription";
    public static final String ADD_SUBSCRIPTION_ACTION = "AddSubscription";
    public static final String REMOVE_SUBSCRIPTION_ACTION = "RemoveSubscription";
    public static final String FILTERELEMENT = "FilterElement";

    public static final String CLIENTDISCONNECTED_ACTION = "ClientDisconnected";
    public static final String CLIENTINFO_TAG = "ClientInfo";
    public static final String USERID_ATTR = "userId";

    public static final String TAG_ERRORDESCRIPTION = "ErrorDescription";
    public static final String ATTR_TEXT = "text";

}
