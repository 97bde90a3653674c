/*
 * Holds a request's id, client block and data map; only client is set by the constructor.
 */
package com.brivovia.base.common.http.request;

import java.util.Map;

/**
 * Request envelope {id, client, data}.
 */
public class BaseRequest {
    public String id;
    public Client client;
    public Map<String, Object> data;

    public BaseRequest(Client client) {
        this.client = client;
    }
}
