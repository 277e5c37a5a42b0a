package com.quadara.yogrt.commons.http.entity;

/**
 * Every server reply: code 0 on success, an ExceptionStatus code otherwise.
 */
public class StatusResponse {
    /**
     * A plain int, so a reply without a code leaves 0, the success value.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
