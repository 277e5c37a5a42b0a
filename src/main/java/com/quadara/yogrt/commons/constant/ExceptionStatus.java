package com.quadara.yogrt.commons.constant;

/**
 * The non-zero codes the server answers in a StatusResponse.
 */
public enum ExceptionStatus {
    /**
     * Compared through getCode against a reply's int code; 1 means the token is no longer valid.
     */
    TOKEN_INVALID(1),
    WRONG_PASSWORD(101),
    USER_NOT_FOUND(102),
    ALREADY_EXIST(103),
    VERIFICATION_FAILED(104),
    UNAUTHORIZED(105);

    private final int code;

    ExceptionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
