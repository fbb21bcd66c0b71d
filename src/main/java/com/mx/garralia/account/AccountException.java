package com.mx.garralia.account;

final class AccountException extends Exception {
    
    private ErrorInfo errorInfo;
    
    public AccountException(ErrorInfo errInfo) {
        super(errInfo.getCause());
        this.errorInfo = errInfo;
    }
    
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    static class ErrorInfo {
        private int code;
        private String message;
        private int subCode;
        private Exception e;
        private String detail;
        private int retryCount;
        private String token;
        private String url;

        public ErrorInfo(int code, String message) {
            super();
            this.code = code;
            this.message = message;
        }

        public ErrorInfo(Exception cause, int code, String message) {
            this(code, message);
            this.e = cause;
        }

        public ErrorInfo(int code, String message, int subCode) {
            this(code, message);
            this.subCode = subCode;
        }

        public boolean hasError() {
            return getCause() != null || this.subCode != 0;
        }

        public Exception getCause() {
            return e;
        }

        public String getMessage() {
            return message;
        }

        public void setDetail(String message) {
            this.detail = message;
        }

        public String getDetail() {
            return detail;
        }

        public int getCode() {
            return code;
        }

        public int getSubCode() {
            return subCode;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public int getRetryCount() {
            return retryCount;
        }
        
        public String getUrl() {
            return url;
        }
        
        public void setUrl(String url) {
            this.url = url;
        }
        
        public String getToken() {
            return token;
        }
        
        public void setToken(String token) {
            this.token = token;
        }
    }
    
}
