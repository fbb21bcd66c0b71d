/*
 * Groups the callback interfaces that account code uses to hand results back to callers. These
 * cover integer codes, ranges, strings, string pairs, page results and errors, status changes,
 * progress and completion. Most declare one method, so callers can implement them as small
 * anonymous classes.
 */
package com.mx.garralia.account;

public class AccountListeners {

    /**
     * Implementers must supply three methods: the two progress-taking ones here plus onCode
     * inherited from CodeCallback.
     */
    public interface ExtendedCallback extends CodeCallback {
        void onSuccess(int progress);
        void onFail(int progress);
    }
    
    public interface CodeCallback {
        
        void onCode(int code);
    }

    public interface RangeCallback {
        
        public void onRange(int start, int end);
        
    }
    
    public interface StringCallback {
        
        public void onString(String text);
        
    }
    
    /**
     * Unlike most interfaces here it declares two methods, a string pair and a separate integer
     * code.
     */
    public interface PairCallback {
     
        public void onPair(String text1, String text2);
        
        public void onCode2(int code);
        
    }
    
    public interface ResultCallback {

        public void onResult(int page, boolean isSuccess, String message);

    }
    
    public interface MessageCallback {

        public void onMessage(int type, String message);

    }
    
    public interface ErrorMessageCallback {

        public void onErrorMessage(int page, String errorMessage);

    }
    
    public interface ServerErrorCallback {

        public void onServerError(int page);

    }

    public interface NetworkErrorCallback {

        public void onNetworkError(int page);

    }

    public interface StatusCallback {
        public void onStatus(int page, int status);
    }
    
    public interface ChangeCallback {
        public void onChanged(int changed, int code);
    }

    public interface ProgressCallback {
        
        public void onProgress(int current, int max);
    }
    
    /**
     * Its single method reports an integer code together with an ssid string.
     */
    public interface FailureCallback {
        
        public void onQrCodeVerified(int code, String ssid);
    }
    
    public interface CompleteCallback {
        
        public void onComplete(int code, int iJoinCode);
    }
    
}
