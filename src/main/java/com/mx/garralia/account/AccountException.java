/*
 * Wraps an error record in a checked exception. The constructor hands the record's stored cause to
 * Exception as its cause and keeps the record for getErrorInfo. ErrorInfo always holds a code and
 * a url. Its three constructors can add either a cause or a subCode. Detail, identity type, token
 * and area code are set afterwards through setters. hasError looks only at the cause and the
 * subCode, never at the code.
 */
package com.mx.garralia.account;

final class AccountException extends Exception {
    
    private ErrorInfo errorInfo;
    
    public AccountException(ErrorInfo errInfo) {
        // When the record was built without a cause, getCause is null here and the exception has
        // no cause; a null errInfo throws NullPointerException before the field is set.
        super(errInfo.getCause());
        this.errorInfo = errInfo;
    }
    
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    static class ErrorInfo {
        private int code;
        private String url;
        private int subCode;
        private Exception e;
        private String detail;
        private int identityType;
        private String token;
        private String areaCode;

        public ErrorInfo(int code, String url) {
            super();
            this.code = code;
            this.url = url;
        }

        public ErrorInfo(Exception cause, int code, String url) {
            this(code, url);
            this.e = cause;
        }

        public ErrorInfo(int code, String url, int subCode) {
            this(code, url);
            this.subCode = subCode;
        }

        /**
         * The code field plays no part: new ErrorInfo(5, url) reports false, while new
         * ErrorInfo(5, url, 3) reports true because its subCode is nonzero.
         */
        public boolean hasError() {
            return getCause() != null || this.subCode != 0;
        }

        public Exception getCause() {
            return e;
        }

        public String getUrl() {
            return url;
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

        public void setIdentityType(int identityType) {
            this.identityType = identityType;
        }

        public int getIdentityType() {
            return identityType;
        }
        
        public String getAreaCode() {
            return areaCode;
        }
        
        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }
        
        public String getToken() {
            return token;
        }
        
        public void setToken(String token) {
            this.token = token;
        }
    }
    
}
