/*
 * Working replacement for the publisher SDK's result: a code (0 is success) and a message.
 */
package com.zalvovan;

public class Result {
    private final int code;
    private final String message;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", message=" + message + "}";
    }
}
