/*
 * A StatusResponse that also carries a typed payload, read through getData.
 */
package com.quadara.yogrt.commons.http.entity;

public class DataResponse<T> extends StatusResponse {
    private T data;

    public T getData() {
        return data;
    }
}
