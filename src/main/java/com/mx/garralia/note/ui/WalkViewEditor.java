package com.mx.garralia.note.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebResourceResponse;

import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@SuppressLint("SetJavaScriptEnabled")
public class WalkViewEditor extends XWalkView implements
        EditorActions {

    /**
     * Prefixes the page navigates to when reporting back; each is matched at the start of the raw
     * URL, and such URLs are never loaded.
     */
    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String STATE_SCHEME = "re-state://";
    private static final String COMMAND_STATE_SCHEME = "re-command-state://";
    private final String logTag = "NoteWalkViewEditor";
    private String content;
    private OnTextChangeListener textChangeListener;
    private OnDecorationChangeListener decorationChangeListener;
    private OnInitialLoadListener initialLoadListener;

    /**
     * Every finished URL is compared with this, ignoring case, to tell whether the editor page
     * itself loaded.
     */
    protected String editorUrl = "file:///android_asset/note_editor/editor.html";
    /**
     * Gate for runJavascript. It is false until the editor page finishes, and becomes false again
     * if a different URL finishes loading.
     */
    protected boolean pageLoaded = false;

    /**
     * Style names the page may report; handleStateChange looks for each name as a substring of the
     * uppercased state text.
     */
    public enum TextStyle {
        BOLD,
        ITALIC,
        SUBSCRIPT,
        SUPERSCRIPT,
        STRIKETHROUGH,
        UNDERLINE,
        H1,
        H2,
        H3,
        H4,
        H5,
        H6;

    }

    public WalkViewEditor(Context context) {
        this(context, null);
    }

    /**
     * setupWebView starts loading the editor page, and the two calls after it queue their scripts
     * through runJavascript until pageLoaded is set. Because setupWebView runs from this
     * constructor, a subclass override of it runs before that subclass's own field initialisers.
     */
    public WalkViewEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
        setAndroidVersion();
        applyGravity(context, attrs);
    }

    /**
     * Both clients are installed before load(editorUrl, null) so that load's finish and navigation
     * events reach them.
     */
    protected void setupWebView() {
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setUIClient(new XWalkUIClient(this)
        {
            @Override
            public void onReceivedTitle(XWalkView view, String title) {
                super.onReceivedTitle(view, title);
                onPageUpdated();
            }
        });
        setResourceClient(new XWalkResourceClient(this)
        {

            // Every finish calls onPageUpdated, sets pageLoaded, tells initialLoadListener and
            // then calls onPageLoaded. With the night skin, the nightmode script is injected and
            // pageLoaded is set 100 ms later, so queued scripts wait out that render time. The
            // listener and onPageLoaded still fire at once.
            @Override
            public void onLoadFinished(XWalkView view, final String url) {
                LogUtils.info(logTag, "onPageFinished url:" + url);
                onPageUpdated();
                if (BrowserSettings.getInstance().isNightSkin()) {
                    JsFactory.getInstance().loadJsByObjectKey(view,"nightmode");
                    // webview 需要一点时间渲染
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageLoaded = url.equalsIgnoreCase(editorUrl);
                        }
                    }, 100);
                } else {
                    pageLoaded = url.equalsIgnoreCase(editorUrl);
                }
                if (initialLoadListener != null) {
                    initialLoadListener.onInitialLoad(url.equalsIgnoreCase(editorUrl));
                }
                onPageLoaded(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
                return interceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                LogUtils.info(logTag, "shouldOverrideUrlLoading url:" + url);
                // Starts as true so URLs with the three editor schemes never navigate.
                boolean shouldOverride = true;
                try {
                    // The whole URL is decoded, and URLDecoder also turns '+' into a space, before
                    // the callback and state handlers see it. The command-state branch gets the
                    // raw remainder instead.
                    String decode = URLDecoder.decode(url, "UTF-8");

                    // Check if the scheme of the url matches that of a call back
                    if (TextUtils.indexOf(url, CALLBACK_SCHEME) == 0) {
                        handleCallback(decode);
                    } else if (TextUtils.indexOf(url, STATE_SCHEME) == 0) {
                        handleStateChange(decode);
                    } else if (TextUtils.indexOf(url, COMMAND_STATE_SCHEME) == 0) {
                        onCommandState(url.replaceFirst(COMMAND_STATE_SCHEME, ""));
                    } else {
                        // Only URLs outside the three schemes reach the subclass hook.
                        shouldOverride = shouldOverrideUrl(view, url);
                    }
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 decoding is unavailable, the view loads the URL itself.
                    shouldOverride = false;
                    e.printStackTrace();
                }
                return shouldOverride;
            }
        });
        load(editorUrl, null);
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationChangeListener listener) {
        decorationChangeListener = listener;
    }

    public void setOnInitialLoadListener(OnInitialLoadListener listener) {
        initialLoadListener = listener;
    }

    private void handleCallback(String text) {
        LogUtils.info(logTag, "callback:" + text);
        content = text.replaceFirst(CALLBACK_SCHEME, "");
        if (textChangeListener != null) {
            textChangeListener.onTextChanged(content);
        }
    }

    public void onCommandState(String commandState) {

    }

    private void handleStateChange(String text) {
        LogUtils.info(logTag, "stateCheck:" + text);
        String state = text.replaceFirst(STATE_SCHEME, "").toUpperCase(Locale.ENGLISH);
        List<TextStyle> styles = new ArrayList<TextStyle>();
        // Parse the "state" to know which styles are enabled
        for (TextStyle type : TextStyle.values()) {
            if (TextUtils.indexOf(state, type.name()) != -1) {
                styles.add(type);
            }
        }
        if (decorationChangeListener != null) {
            decorationChangeListener.onDecorationChanged(state, styles);
        }
    }

    /**
     * Maps the layout's android:gravity to page alignment scripts. Only single constants match: a
     * missing attribute yields NO_ID, and combined values such as LEFT|TOP match no case, so no
     * script is sent for them.
     */
    private void applyGravity(Context context, AttributeSet attrs) {
        LogUtils.info(logTag, "applyAttributes");
        int[] attrsArray = {
                android.R.attr.gravity
        };
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        int gravity = ta.getInt(0, NO_ID);
        switch (gravity) {
            case Gravity.LEFT: {
                runJavascript("javascript:RE.setTextAlign(\"left\")");
                break;
            }
            case Gravity.RIGHT: {
                runJavascript("javascript:RE.setTextAlign(\"right\")");
                break;
            }
            case Gravity.TOP: {
                runJavascript("javascript:RE.setVerticalAlign(\"top\")");
                break;
            }
            case Gravity.BOTTOM: {
                runJavascript("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
            }
            case Gravity.CENTER_VERTICAL: {
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                break;
            }
            case Gravity.CENTER_HORIZONTAL: {
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            }
            case Gravity.CENTER: {
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            }
        }

        ta.recycle();
    }

    /**
     * Sends the device API level, for example RE.setAndroidVersion(30);, queued like any other
     * script.
     */
    public void setAndroidVersion() {
        runJavascript("javascript:RE.setAndroidVersion(" + android.os.Build.VERSION.SDK_INT + ");");
    }

    // Inline styles

    public void setEditorFontSize(int px) {
        runJavascript("javascript:RE.setFontSize('" + px + "px');");
    }

    public void setEditorBackgroundColor(int color) {
        runJavascript("javascript:RE.setBackgroundColor('" + toHexColor(color) + "');");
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

    /**
     * escapeJsString keeps quotes and line breaks in the text from ending the literal.
     */
    @Override
    public void setContentPlaceHolder(String placeholder) {
        runJavascript("javascript:RE.setPlaceholder('" + escapeJsString(placeholder) + "');");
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

    /**
     * Sent as two separate scripts, prepareInsert first; the insert methods below use the same
     * pairing.
     */
    public void setTextColor(int color) {
        runJavascript("javascript:RE.prepareInsert();");
        runJavascript("javascript:RE.setTextColor('" + toHexColor(color) + "');");
    }

    public void setTextBackgroundColor(int color) {
        runJavascript("javascript:RE.prepareInsert();");
        runJavascript("javascript:RE.setTextBackgroundColor('" + toHexColor(color) + "');");
    }

    public void setHeading(int heading) {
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
        LogUtils.warn(logTag, "insertImage:" + url);
        runJavascript("javascript:RE.prepareInsert();");
        runJavascript("javascript:RE.insertImage('" + escapeJsString(url) + "');");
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

    /**
     * Focuses the Editor so the keyboard is visible.
     */
    @Override
    public void focusEditor() {
        requestFocus();
        runJavascript("javascript:RE.focus();");
    }

    @Override
    public void requestFirstFocus() {
        requestFocus();
        runJavascript("javascript:RE.firstFocus();");
    }

    /**
     * Drops the alpha byte: 0xFF336699 gives "#336699" and 0x80FF0000 gives "#FF0000".
     */
    private String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Backslash-escapes quotes, backslashes and line breaks. '%' becomes \x25 so the javascript:
     * URL's percent decoding leaves it alone, and angle brackets become \x3C and \x3E. For
     * example, a'b becomes a\'b, and null becomes "null".
     */
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs JavaScript once the editor page is loaded, retrying every 100 ms until then.
     */
    protected void runJavascript(final String trigger) {
        // Each pending script has its own retry chain with no cap or cancellation, and a warning
        // is logged on every retry.
        if (pageLoaded) {
            evaluateJs(trigger);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    runJavascript(trigger);
                    LogUtils.warn(logTag, trigger);
                }
            }, 100);
        }
    }

    /**
     * Runs JavaScript immediately
     */
    protected void evaluateJs(final String trigger) {
        // The result callback is null, so any value the script returns is discarded.
        evaluateJavascript(trigger, null);
    }

    /**
     * Null becomes empty. The HTML is URL-encoded so quotes and line breaks survive inside the
     * literal, and the page decodes it: "<p>a b</p>" is sent as %3Cp%3Ea+b%3C%2Fp%3E. content is
     * updated at once, before the page has applied it.
     */
    @Override
    public void setContent(String html) {
        LogUtils.info(logTag, "contents:" + html);
        if (html == null) {
            html = "";
        }
        try {
            runJavascript("javascript:RE.setData('" + URLEncoder.encode(html, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.content = html;
    }

    /**
     * No-op in this class.
     */
    @Override
    public void insertLink(String href, String title) {

    }

    /**
     * Whatever setContent or a callback report stored last; null before either has happened.
     */
    public String getContent() {
        return content;
    }

    /**
     * Default false, so URLs outside the editor schemes load normally.
     */
    public boolean shouldOverrideUrl(XWalkView view, String url) {
        return false;
    }

    /**
     * 拦截资源请求
     */
    public WebResourceResponse interceptRequest(XWalkView view, String url) {
        return null;
    }

    /**
     * Called on every received title and every finished load.
     */
    public void onPageUpdated() {

    }

    /**
     * Called after every finished load, once pageLoaded and the initial-load listener have been
     * handled.
     */
    public void onPageLoaded(XWalkView view, String url) {}

    public interface OnTextChangeListener {

        public void onTextChanged(String text);
    }

    public interface OnDecorationChangeListener {

        public void onDecorationChanged(String newHtml, List<TextStyle> types);
    }

    /**
     * isReady is true when the finished URL equals editorUrl, ignoring case; it fires on every
     * finish, not only the first.
     */
    public interface OnInitialLoadListener {

        public void onInitialLoad(boolean isReady);
    }
}
