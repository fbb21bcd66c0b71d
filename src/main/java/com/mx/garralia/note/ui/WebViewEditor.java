/*
 * Hosts a rich-text editor page inside a WebView and drives it through JavaScript calls on an RE
 * object. Every editing command goes through runJavascript, which retries the call every 100 ms
 * until onPageFinished has seen the editor page load and set editorReady. The page reports back by
 * navigating to custom re-state, re-callback and re-command-state URLs. shouldOverrideUrlLoading
 * catches these and routes each to its handler, so style changes reach a DecorationChangeListener.
 * Subclasses can hook page loading, request interception and other URLs through the overridable
 * methods at the end.
 */
package com.mx.garralia.note.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.utils.WebViewUtils;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.text.DebugUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebViewEditor extends WebView implements EditorActions {

    private final String tag = "WebViewEditor";

    /**
     * The editor page signals Java by navigating to URLs with these prefixes;
     * shouldOverrideUrlLoading matches them at the start of the raw URL and returns true so the
     * WebView never loads them.
     */
    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String STATE_SCHEME = "re-state://";
    private static final String COMMAND_STATE_SCHEME = "re-command-state://";

    private TextChangeListener textChangeListener;
    private DecorationChangeListener decorationChangeListener;
    private InitialLoadListener initialLoadListener;

    /**
     * Loaded once by initEditor; a finished page counts as the editor only when its URL equals
     * this string ignoring case.
     */
    protected String editorUrl = "file:///android_asset/note_editor/editor.html";

    /**
     * Last HTML passed to setContent, with null stored as an empty string; nothing in this class
     * reads it back from the page, so typing in the editor does not change it.
     */
    private String content;

    /**
     * Gate for runJavascript: false until onPageFinished sees editorUrl, and set back to false if
     * a later page with a different URL finishes.
     */
    protected boolean editorReady = false;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        WebViewUtils.setSoftwareLayer(this);

        // initEditor starts loading the page, so the two calls after it cannot run their
        // JavaScript yet and runJavascript queues them until editorReady. Because this runs inside
        // the constructor, an override of initEditor in a subclass runs before that subclass's own
        // field initializers.
        initEditor();
        setAndroidVersion();
        applyAttributes(context, attrs);
    }

    public WebViewEditor(Context context) {
        this(context, null);
    }

    public WebViewEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * 初始化浏览器
     */
    protected void initEditor() {

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        // Network images stay blocked while the page loads and are unblocked at the end of
        // onPageFinished.
        getSettings().setBlockNetworkImage(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                LogUtils.warn(tag, "onReceivedTitle");
                // onPageReady is also called from onPageFinished, so overrides must cope with
                // being called more than once per load.
                onPageReady();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                LogUtils.warn(tag, "onProgressChanged:" + newProgress);

            }
        });

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.warn(tag, "onPageFinished url:" + url);
                onPageReady();

                // With the night skin, the night-mode script is injected first and readiness is
                // reported 100 ms later, so queued commands do not run before it; otherwise
                // readiness is set right away.
                if(BrowserSettings.getInstance().isNightSkin()) {
                    JsFactory.getInstance().loadJsByObjectKey(view, "nightmode");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editorReady = url.equalsIgnoreCase(editorUrl);
                            if (initialLoadListener != null) {
                                initialLoadListener.onInitialLoad(editorReady);
                            }
                        }
                    }, 100);
                } else {
                    editorReady = url.equalsIgnoreCase(editorUrl);
                    if (initialLoadListener != null) {
                        initialLoadListener.onInitialLoad(editorReady);
                    }
                }

                onPageLoaded(view, url);

                getSettings().setBlockNetworkImage(false);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.warn(tag, "shouldOverrideUrlLoading url:" + url);
                boolean result = true;
                String decode;
                // Every URL is decoded first; if UTF-8 is unsupported the method returns false and
                // the WebView loads the URL itself.
                try {
                    decode = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }

                // The scheme checks use the raw URL; the callback and state handlers get the
                // decoded text, while the command-state handler gets the raw text with the prefix
                // removed.
                if (TextUtils.indexOf(url, CALLBACK_SCHEME) == 0) {
                    onCallback(decode);
                } else if (TextUtils.indexOf(url, STATE_SCHEME) == 0) {
                    onStateChanged(decode);
                } else if (TextUtils.indexOf(url, COMMAND_STATE_SCHEME) == 0) {
                    onCommandState(url.replaceFirst(COMMAND_STATE_SCHEME, ""));
                } else {
                    // Any other URL goes to the shouldOverrideUrl hook, which by default returns
                    // false so the WebView navigates normally.
                    result = shouldOverrideUrl(view, url);
                }

                return result;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptRequest(view, url);
            }
        });

        loadUrl(editorUrl);

        DebugUtils.enableWebDebugging(this);

    }

    public void setOnTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(DecorationChangeListener listener) {
        decorationChangeListener = listener;
    }

    public void setOnInitialLoadListener(InitialLoadListener listener) {
        initialLoadListener = listener;
    }

    private void onCallback(String text) {

    }

    /**
     * Receives the undecoded text after the command-state prefix; it does nothing here and is
     * public so subclasses can override it.
     */
    public void onCommandState(String state) {

    }

    private void onStateChanged(String text) {

        LogUtils.info(tag, "stateCheck:" + text);

        String str = text.replaceFirst(STATE_SCHEME, "").toUpperCase(Locale.ENGLISH);
        List<TextStyle> states = new ArrayList<>();

        // Styles are found by substring, so BOLD,H2 yields BOLD and H2; an empty state yields an
        // empty list, and the listener is still called.
        for (TextStyle type : TextStyle.values()) {
            if (TextUtils.indexOf(str, type.name()) != -1) {
                states.add(type);
            }
        }

        if (decorationChangeListener != null) {
            decorationChangeListener.onDecorationChange(str, states);
        }
    }

    private void applyAttributes(Context context, AttributeSet attrs) {

        LogUtils.info(tag, "applyAttributes");

        final int[] attrsArray = new int[]{
                android.R.attr.gravity
        };
        // When attrs is null, as with the one-argument constructor, the attribute falls back to
        // the default given below.
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);

        // 0. android:gravity
        int gravity = ta.getInt(0, NO_ID);
        // Only exact gravity values match. NO_ID, the default when the attribute is absent, runs
        // nothing, and so do combinations such as LEFT|TOP. CENTER, which equals
        // CENTER_HORIZONTAL|CENTER_VERTICAL, sets both alignments.
        switch (gravity) {
            case Gravity.CENTER_HORIZONTAL:
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.LEFT:
                runJavascript("javascript:RE.setTextAlign(\"left\")");
                break;
            case Gravity.RIGHT:
                runJavascript("javascript:RE.setTextAlign(\"right\")");
                break;
            case Gravity.TOP:
                runJavascript("javascript:RE.setVerticalAlign(\"top\")");
                break;
            case Gravity.BOTTOM:
                runJavascript("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
            case Gravity.CENTER_VERTICAL:
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                break;
            case Gravity.CENTER:
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
        }

        ta.recycle();

    }

    ///////////////////////////////////////////////////////////////////////////
    // Javascript functions
    ///////////////////////////////////////////////////////////////////////////


    public void setEditorFontSize(int px) {
        // The size is sent as a CSS pixel string, so 16 becomes RE.setFontSize('16px').
        runJavascript("javascript:RE.setFontSize('" + px + "px');");
    }

    public void setAndroidVersion() {
        // Reports the device API level to the page as a number literal.
        runJavascript("javascript:RE.setAndroidVersion(" + Build.VERSION.SDK_INT + ");");

    }

    public void setEditorBackgroundColor(int color) {
        String str = String.format("javascript:RE.setBackgroundColor('%s');", toHexColor(color));
        runJavascript(str);
    }

    public void setEditorWidth(int px) {
        runJavascript("javascript:RE.setWidth('" + px + "px');");
    }

    public void setEditorHeight(int px) {
        runJavascript("javascript:RE.setHeight('" + px + "px');");
    }

    public void setContentEditable(boolean contentEditable) {
        runJavascript("javascript:RE.setContentEditable(" + contentEditable + ");");
    }

    @Override
    public void setContentPlaceHolder(String placeholder) {
        // The hint is escaped because it is placed inside single quotes; a null hint is formatted
        // as the text null.
        String str = String.format("javascript:RE.setPlaceholder('%s');", escapeJsString(placeholder));
        runJavascript(str);
    }

    @Override
    public void removeFormat() {
        runJavascript("javascript:RE.removeFormat();");
    }

    @Override
    public void setBold() {
        runJavascript("javascript:RE.setBold();");
    }

    @Override
    public void setItalic() {
        runJavascript("javascript:RE.setItalic();");
    }

    public void setSubscript() {
        runJavascript("javascript:RE.setSubscript();");
    }

    public void setSuperscript() {
        runJavascript("javascript:RE.setSuperscript();");
    }

    @Override
    public void setStrikeThrough() {
        runJavascript("javascript:RE.setStrikeThrough();");
    }

    @Override
    public void setUnderline() {
        runJavascript("javascript:RE.setUnderline();");
    }

    public void setTextColor(int color) {
        // prepareInsert is issued before the colour call, and pending calls are all reposted with
        // the same 100 ms delay, so they keep the order in which they were issued.
        runJavascript("javascript:RE.prepareInsert();");
        String str = String.format("javascript:RE.setTextColor('%s');", toHexColor(color));
        runJavascript(str);
    }

    public void setTextBackgroundColor(int color) {
        runJavascript("javascript:RE.prepareInsert();");
        String str = String.format("javascript:RE.setTextBackgroundColor('%s');", toHexColor(color));
        runJavascript(str);
    }

    public void setHeading(int heading) {
        // The heading level goes as a quoted string, for example RE.setHeading('2').
        runJavascript("javascript:RE.setHeading('" + heading + "');");
    }

    public void setIndent() {
        runJavascript("javascript:RE.setIndent();");
    }

    public void setOutdent() {
        runJavascript("javascript:RE.setOutdent();");
    }

    @Override
    public void setAlignLeft() {
        runJavascript("javascript:RE.setJustifyLeft();");
    }

    @Override
    public void setAlignCenter() {
        runJavascript("javascript:RE.setJustifyCenter();");
    }

    @Override
    public void setAlignRight() {
        runJavascript("javascript:RE.setJustifyRight();");
    }

    public void setBlockquote() {
        runJavascript("javascript:RE.setBlockquote();");
    }

    @Override
    public void insertImage(String url) {
        LogUtils.warn(tag, "insertImage:" + url);
        runJavascript("javascript:RE.prepareInsert();");
        // The URL is escaped for the single-quoted literal, so a quote or backslash in it cannot
        // end the string early.
        runJavascript("javascript:RE.insertImage('" + escapeJsString(url) + "');");
    }

    @Override
    public void insertLink(String href, String title) {

    }

    @Override
    public void insertUnorderedList() {
        runJavascript("javascript:RE.prepareInsert();");
        runJavascript("javascript:RE.insertUnOrderEdList();");
    }

    @Override
    public void insertOrderedList() {
        runJavascript("javascript:RE.prepareInsert();");
        runJavascript("javascript:RE.insertOrderEdList();");
    }

    public void setPadding() {
        runJavascript("javascript:RE.");
    }

    @Override
    public void focusEditor() {
        runJavascript("javascript:RE.focus();");
    }

    @Override
    public void requestFirstFocus() {
        // Android focus is requested on the view first, then the page is asked to place its own
        // caret focus.
        requestFocus();
        runJavascript("javascript:RE.firstFocus();");
    }

    private String toHexColor(int color) {
        // Drops the alpha byte and pads to six upper-case hex digits: 0x80FF8800 gives #FF8800 and
        // 0xFF0000FF gives #0000FF.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example it's becomes it\'s.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner and Interfaces
    ///////////////////////////////////////////////////////////////////////////

    public enum TextStyle {
        /**
         * onStateChanged matches these names as substrings of the page's upper-cased state text,
         * so renaming a constant changes what it detects.
         */
        BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE, H1, H2, H3, H4, H5, H6,
    }

    public interface TextChangeListener {

    }

    /**
     * 按钮事件监听器
     */
    public interface DecorationChangeListener {
        /**
         * Gets the state text with its prefix removed and upper-cased, plus the styles found in it
         * in declaration order.
         */
        void onDecorationChange(String text, List<TextStyle> types);
    }

    /**
     * 网页加载完毕后的监听器
     */
    public interface InitialLoadListener {
        /**
         * Called after each finished page load, with true only when that page is the editor page.
         */
        void onInitialLoad(boolean isReady);
    }


    /**
     * Runs a javascript statement once the editor page is ready, retrying every 100 ms until then.
     */
    protected void runJavascript(final String trigger) {
        // A call made before the page is ready reposts itself every 100 ms; if editorReady never
        // becomes true, the statement keeps being reposted and never runs.
        if (editorReady) {
            executeJavascript(trigger);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    runJavascript(trigger);
                }
            }, 100);

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void executeJavascript(String js) {
        // From KitKat on, the statement is evaluated with no result callback; older versions load
        // it as a javascript: URL, which is why every statement carries that prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {

            loadUrl(js);
        }
    }

    @Override
    public void setContent(String contentsHtml) {

        LogUtils.info(tag, "contents:" + contentsHtml);

        String contents = contentsHtml;
        if (contents == null)
            contents = "";

        try {
            // URL encoding keeps quotes, backslashes and line breaks out of the single-quoted
            // literal; <b>a b</b> is sent as %3Cb%3Ea+b%3C%2Fb%3E, so the page must decode it.
            runJavascript("javascript:RE.setData('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The field is updated even when encoding fails and nothing was sent.
        content = contents;
    }

    public String getContent() {
        return content;
    }

    /**
     * Called for every resource request; returning null lets the WebView load it normally.
     */
    public WebResourceResponse interceptRequest(WebView view, String url) {
        return null;
    }

    /**
     * Called at the end of every page finish, after readiness has been set or, with the night
     * skin, scheduled.
     */
    public void onPageLoaded(WebView view, String url) {

    }

    public boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    public void onPageReady() {

    }
}
