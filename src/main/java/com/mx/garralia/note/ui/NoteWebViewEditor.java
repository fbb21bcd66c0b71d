/*
 * Note-specific editor view that loads the note editor HTML and exposes a "NoteJs" bridge whose
 * calls become events posted through ActivityUtils. Note fields such as title, URL, folder name,
 * keyword and placeholders reach the page as javascript: calls on its Note object. The editable
 * flag set at construction decides two things: whether each loaded page is told to go read-only,
 * and whether link taps are handled natively or left to the view. Resource loads go through
 * NoteUtils with the current noteId. While editing, onSizeChanged shrinks the reported height by
 * the edit-bar height.
 */
package com.mx.garralia.note.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NoteWebViewEditor extends WebViewEditor implements NoteEditorView{
	private final static String LOG_TAG = "NoteWebViewEditor";

	/**
	 * Empty until setNoteId; interceptRequest passes it with every resource request, so requests
	 * made before that carry the empty id.
	 */
	protected String noteId = "";
	private boolean editable = true;
	private boolean skinLocked = false;

	private String pendingText = "";
	/**
	 * 编辑条高度
	 */
	private int editBarHeight = 0;

	public NoteWebViewEditor(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NoteWebViewEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoteWebViewEditor(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor can turn editing off or lock the skin; the others keep editable true
	 * and skinLocked false.
	 */
	public NoteWebViewEditor(Context context, boolean editable, boolean isLock) {
		super(context);
		this.editable = editable;
		skinLocked = isLock;
	}

	/**
	 * editorUrl and the bridge are in place before super.initEditor() runs; orientation is read
	 * afterwards as the baseline that onSizeChanged compares against.
	 */
	@Override
	protected void initEditor() {
		editorUrl = "file:///android_asset/note_editor/editor_note.html";
		addJavascriptInterface(new NoteEvaluateJavascript(), "NoteJs");
		setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
		super.initEditor();
		orientation = getResources().getConfiguration().orientation;
	}

	/**
	 * Bridge exposed to page script as NoteJs. Each method only turns a page call into an event,
	 * carrying the string argument when there is one. WebView invokes JavascriptInterface methods
	 * on a background thread, not the UI thread.
	 */
	public static class NoteEvaluateJavascript{
		@JavascriptInterface
		public void getNoteInfo(String url){
			LogUtils.info("NoteEvaluateJavascript", url);
			ActivityUtils.postEvent(new NoteEvents.IdEvent(url));
		}

        @JavascriptInterface
        public void onSelectNote(){
            ActivityUtils.postEvent(new NoteEvents.EmptyEvent());
        }

		@JavascriptInterface
		public void onFocus(String tag){
			LogUtils.warn("NoteEvaluateJavascript", "onFocus:" + tag);
			ActivityUtils.postEvent(new NoteEvents.LabelEvent(tag));
		}
		
		@JavascriptInterface
		public void onImgClick(String tag){
			LogUtils.warn("NoteEvaluateJavascript", "ImgClick");
			ActivityUtils.postEvent(new NoteEvents.NameEvent(tag));
		}
	}

	/**
	 * Runs after every finished load. In read-only mode the page's RE editor is switched off;
	 * otherwise nothing is sent.
	 */
	@Override
	public void onPageLoaded(WebView view, String url) {
		if (!editable) {
			runJavascript("javascript:RE.setEditable('false');");
		}
	}

	@Override
	public WebResourceResponse interceptRequest(WebView view, String url) {
		LogUtils.info(LOG_TAG, "shouldInterceptRequest:" + url);
		return NoteUtils.interceptResourceRequest(url, noteId);
	}

	/**
	 * In read-only mode every navigation is taken over (returns true): URLs starting with "http"
	 * (https included) open in MxBrowserActivity, mailto: links go to a send-to intent, and
	 * anything else is dropped. While editing it returns false and leaves the load to the view.
	 */
	@Override
	public boolean shouldOverrideUrl(WebView view, String url) {
		if (!editable) {
			if (TextUtils.indexOf(url, "http") == 0) {
				Intent intent = new Intent(AppUtils.getCurrentActivity(),
						MxBrowserActivity.class);
				intent.putExtra("url", url);
				AppUtils.getCurrentActivity().startActivity(intent);
			} else if (url.startsWith("mailto:")) {
				try {
					Uri uri = Uri.parse(url);
					Intent to = new Intent(Intent.ACTION_SENDTO, uri);
					// NEW_TASK is needed because getContext() need not be an Activity; the http
					// branch starts from the current activity instead.
					to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(to);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setNoteId(String theId) {
		noteId = theId;
	}

	/**
	 * URL form encoding stops quotes from closing the JS literal, so the page has to decode it.
	 * For example, "a b'c" is sent as "a+b%27c". setFolderName and setTitle follow the same
	 * pattern.
	 */
	@Override
	public void setUrl(String url) {
		try {
			String evaluateUrl = "javascript:Note.setUrl('"
					+ URLEncoder.encode(url, "UTF-8") + "');";
			runJavascript(evaluateUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFolderName(String folderName) {
		try {
			String evaluateUrl = "javascript:Note.setFolderName('"
					+ URLEncoder.encode(folderName, "UTF-8") + "');";
			runJavascript(evaluateUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setTitle(String title) {
		LogUtils.warn(LOG_TAG, "setTitle:" + title);
		try {
			String evaluateTitle = "javascript:Note.setTitle('"
					+ URLEncoder.encode(title, "UTF-8") + "');";
			runJavascript(evaluateTitle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The boolean goes in as a bare literal, for example Note.getNoteInfo(true);.
	 */
	@Override
	public void setEditorEnabled(boolean isEdited) {
		runJavascript("javascript:Note.getNoteInfo(" + isEdited + ");");
	}

	/**
	 * Placeholders use backslash escaping instead of URL encoding, so the page receives the text
	 * unchanged. A null title shows up as "null".
	 */
	@Override
	public void setTitlePlaceHolder(String title) {
		runJavascript("javascript:Note.setTitlePlaceholder('" + escapeJsString(title) + "');");
	}

	@Override
	public void setUrlPlaceHolder(String url) {
		runJavascript("javascript:Note.setUrlPlaceholder('" + escapeJsString(url) + "');");
	}

	/**
	 * Makes text safe inside a single-quoted JS literal within a javascript: URL. For example,
	 * it's 5% becomes it\'s 5\x25. '%' is escaped because a javascript: URL is percent-decoded
	 * before it runs. U+2028 and U+2029 are escaped because older JS treats them as line breaks
	 * inside string literals.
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

	@Override
	public void setKeyWord(String keyword) {
		try {
			// Same encoding as setUrl. The page marks the word in the shown note and again in each
			// content set after; no keyword (a note not opened from a search) clears the marks.
			String evaluateKeyWord = "javascript:Note.setKeyWord('"
					+ URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8") + "');";
			runJavascript(evaluateKeyWord);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No-op; the state is ignored.
	 */
	public void setEditorState(int state) {

	}

	/**
	 * Scroll adjust for the editor bar: once the keyboard resize has settled (500 ms), scrolls the
	 * page by the given step so the caret stays above the bar.
	 */
	@Override
	public void adjustScrollForEditBar(final int step) {
		int oldOffset = computeVerticalScrollOffset();
		if (oldOffset >= 0) {
			// Cancelling the pending task first means a burst of calls inside 500 ms scrolls only
			// once, by the last step.
			removeCallbacks(scrollTask);
			scrollTask = new Runnable() {
				@Override
				public void run() {
					scrollBy(0, step);
				}
			};
			postDelayed(scrollTask, 500);
		}
	}

	private Runnable scrollTask;

	@Override
	public void showLockIcon() {
		runJavascript("javascript:Note.showLockIcon();");
	}

	@Override
	public void hideLockIcon() {
		runJavascript("javascript:Note.hideLockIcon();");
	}

	@Override
	public void setEditBarHeight(int height) {
		// Only stored here; onSizeChanged subtracts it when the view shrinks.
		editBarHeight = height;
	}

	/**
	 * Orientation at the previous size change, kept so a rotation is not taken for a keyboard
	 * resize.
	 */
	private int orientation;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		LogUtils.warn(LOG_TAG, "onSizeChanged:" + w + " " + h + " " + oldw
				+ " " + oldh);

		int newOrientation = getResources().getConfiguration().orientation;
		// A shrink in the same orientation while editing (such as the soft keyboard opening)
		// reports the height minus the bar to super. For example, oldh 1600, h 900 and bar 120
		// give 780. The first layout (oldh 0), any growth, a rotation and read-only mode all pass
		// sizes through unchanged.
		if (oldh != 0 && h < oldh && orientation == newOrientation && editable) {
			super.onSizeChanged(w, h - editBarHeight, oldw, oldh);

			LogUtils.warn(LOG_TAG, "onSizeChanged:" + w + " " + (h - editBarHeight) + " "
					+ oldw + " " + oldh + " bar:"+editBarHeight);
		} else {
			super.onSizeChanged(w, h, oldw, oldh);

		}
		// Updated on every call so the next comparison uses the latest orientation.
		orientation = newOrientation;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
	}

	@Override
	public void insertLink(String href, String title) {
		// The script comes from NoteUtils and is loaded directly with loadUrl.
		String evaluateUrl = NoteUtils.buildReplaceImageScript(href, title);
		LogUtils.info(LOG_TAG, evaluateUrl);
		loadUrl(evaluateUrl);
	}

	/**
	 * Besides the base handling, every command-state string is also posted as a TitleEvent.
	 */
	@Override
	public void onCommandState(String commandState) {
		super.onCommandState(commandState);
		ActivityUtils.postEvent(new NoteEvents.TitleEvent(commandState));

	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * 删除loading页面的方法
	 */
	public void removeLoadingIndicator() {
		runJavascript("javascript:removeLoading();");
	}

	/**
	 * Every content set first tells the page to drop its loading indicator.
	 */
	@Override
	public void setContent(String contents) {
		removeLoadingIndicator();
		super.setContent(contents);
	}

	/**
	 * Skin-locked editors keep the page's own look. Otherwise, after the base ready handling, the
	 * page gets the current skin name.
	 */
	@Override
	public void onPageReady() {
		super.onPageReady();
		if (skinLocked) {
			return;
		}
		String evaluateUrl = "javascript:changeSkin('"
				+ SkinLoader.getInstance().getCurrentSkin() + "');";
		executeJavascript(evaluateUrl);
	}

}
