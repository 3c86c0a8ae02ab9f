// Stand-in for the context framework (com.intel.context.service): its checked exception.
package com.intel.context.service;

public class CFException extends Exception {

    public enum ErrorCode {
        CFERROR_NOT_FOUND,
        CFERROR_INVALID_ARGUMENT
    }

    public String message;
    private ErrorCode mErrCode;

    public CFException(ErrorCode errCode, String msg) {
        super(msg);
        message = msg;
        mErrCode = errCode;
    }

    public ErrorCode getErrCode() {
        return mErrCode;
    }
}
