/*
 * Wraps one rich-text note editor view and forwards the host's lifecycle to it. initEditor clears
 * this layout and prefers a Crosswalk-based editor whenever the Crosswalk SDK and core are
 * available. If Crosswalk's native code fails to link, it builds a WebView-based editor instead,
 * then fills the title, URL and content placeholders. The chosen view is kept in editor and
 * exposed through getNoteEditor and getContentView. onResume, onPause, onHiddenChanged and
 * onDestroy each branch on its concrete type. NoteEvaluateJavascript is registered as NoteJs only
 * on the Crosswalk path and turns page script callbacks into app events.
 */
package com.mx.garralia.note.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.garralia.utils.CrossWalkUtils;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.reflect.Reflect;

import java.util.HashMap;
import java.util.Map;

import org.xwalk.core.XWalkSettings;

public class NoteRichEditor extends LinearLayout {
	
	private final String logTag = "NoteRichEditor";
	
	/**
	 * Set by initWebView or initCrosswalk and used by every delegating method.
	 */
	private NoteEditorView editor = null;
	/**
	 * Passed to whichever editor is built; the boolean constructors set these before calling
	 * initEditor.
	 */
	private boolean editable = true;
	private boolean skinDisabled = false;
	/**
	 * The requested type; initEditor overwrites it with the type it actually builds.
	 */
	private int editorType = EDITOR_WEBVIEW;
	
	public static final int	EDITOR_CROSSWALK = 0;
	public static final int EDITOR_WEBVIEW = 1;
	
	/**
	 * Every constructor passes the default EDITOR_WEBVIEW, yet initEditor may still switch to
	 * Crosswalk.
	 */
	public NoteRichEditor(Context context) {
		super(context);
		initEditor(editorType);
	}
	
	public NoteRichEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEditor(editorType);
	}
	
	public NoteRichEditor(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		initEditor(editorType);
	}
	
	public NoteRichEditor(Context context,boolean editable) {
		super(context);
		this.editable = editable;
		initEditor(editorType);
	}
	
	public NoteRichEditor(Context context,boolean editable,boolean skinDisabled) {
		super(context);
		this.editable = editable;
		this.skinDisabled = skinDisabled;
		initEditor(editorType);
	}
	
	public NoteEditorView getNoteEditor() {
		return editor;
	}
	
	public void initEditor(int editorType) {
		removeAllViews();
		this.editorType = editorType;
		// Crosswalk takes priority over the requested type whenever it is available, so passing
		// EDITOR_WEBVIEW does not force a WebView.
		if (CrossWalkUtils.isSdkSupported() && CrossWalkUtils.isCoreAvailable(getContext())) {
			CrossWalkUtils.initCore(getContext());
			this.editorType = EDITOR_CROSSWALK;
			LogUtils.warn(logTag, "use crosswalk");
		} 
		LogUtils.info(logTag, "initEditorType:"+(this.editorType==EDITOR_CROSSWALK?"crosswalk":"webview"));
		// A false result from initCrosswalk switches the type back, so the next check builds a
		// WebView: a native link failure ends with editorType 1 and a NoteWebViewEditor.
		if(this.editorType == EDITOR_CROSSWALK)
			if (!initCrosswalk())
				this.editorType = EDITOR_WEBVIEW;
		if (this.editorType == EDITOR_WEBVIEW)
			initWebView();
		if (editor!=null) {
			editor.setTitlePlaceHolder(getContext().getString(R.string.common_title));
			editor.setUrlPlaceHolder(getContext().getString(R.string.note_url_input_hint));
			editor.setContentPlaceHolder(getContext().getString(R.string.note_create_content_hint));
		}
	}
	
	private boolean initWebView() {
		// The WebView editor gets the application context, while the Crosswalk editor gets this
		// view's context.
		NoteWebViewEditor webEditor = new NoteWebViewEditor(getContext().getApplicationContext(),editable,skinDisabled);
		webEditor.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(webEditor);
		editor = webEditor;
		return true;
	}
	
	/**
	 * Returns false only on UnsatisfiedLinkError. initEditor then builds a WebView, which replaces
	 * editor.
	 */
	public boolean initCrosswalk() {
		try{
			NoteWalkViewEditor walkEditor = new NoteWalkViewEditor(getContext(),editable,skinDisabled);
			walkEditor.getSettings().setLayoutAlgorithm(XWalkSettings.LayoutAlgorithm.SINGLE_COLUMN);		
			walkEditor.addJavascriptInterface(new NoteEvaluateJavascript(),"NoteJs");
			editor = walkEditor;
			// If Crosswalk renders through a SurfaceView, that surface gets the skin background
			// and a transparent format and is drawn above the window. A TextureView, if found,
			// only gets the background colour.
			SurfaceView sv = CrossWalkUtils.findSurfaceView(walkEditor);
			if (sv != null) {
				sv.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
				sv.getHolder().setFormat(PixelFormat.TRANSPARENT);
				sv.setZOrderOnTop(true);
			}
			TextureView	tv = CrossWalkUtils.findTextureView(walkEditor);
			if (tv!=null)
				tv.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
			addView(walkEditor,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			LogUtils.error(logTag, e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Delegates to the editor, which initEditor must already have built.
	 */
	public void setNoteId(String id) {
		editor.setNoteId(id);
	}
	
	/**
	 * Each method carries both the Android and the Crosswalk JavascriptInterface annotation so
	 * that either engine exposes it to page script. Each posts one NoteEvents event through
	 * ActivityUtils.postEvent.
	 */
	public static class NoteEvaluateJavascript {
		
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void getNoteInfo(String url) {
			LogUtils.info("NoteEvaluateJavascript", url);
			ActivityUtils.postEvent(new NoteEvents.IdEvent(url));
		}
		
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void onSelectNote() {
			ActivityUtils.postEvent(new NoteEvents.EmptyEvent());
		}
		
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void onFocus(String focusName) {
			LogUtils.warn("NoteEvaluateJavascript", "onFocus:"+focusName);
			ActivityUtils.postEvent(new NoteEvents.LabelEvent(focusName));
		}
		
		@JavascriptInterface
		@org.xwalk.core.JavascriptInterface
		public void onImgClick(String url) {
			LogUtils.warn("NoteEvaluateJavascript", "ImgClick");
			ActivityUtils.postEvent(new NoteEvents.NameEvent(url));
		}
	}
	
	
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		LogUtils.warn(logTag, "clickable:"+clickable);
	}

	/**
	 * Any editor that is not a Crosswalk view is cast to NoteWebViewEditor, so resumeTimers runs
	 * on whichever engine is in use.
	 */
	public void onResume() {
		LogUtils.info(logTag, "onResume");
		if (editor instanceof NoteWalkViewEditor) {
			NoteWalkViewEditor walkEditor = NoteWalkViewEditor.class.cast(editor);
		    walkEditor.resumeTimers();
		} else {
			NoteWebViewEditor webEditor = NoteWebViewEditor.class.cast(editor);
			webEditor.resumeTimers();
			
		}
	}
	
	/**
	 * Only the Crosswalk editor pauses its timers here; on the WebView path this does nothing.
	 */
	public void onPause() {
		LogUtils.info(logTag, "onPause");
		if (editor!=null && editor instanceof NoteWalkViewEditor) {
			NoteWalkViewEditor walkEditor = NoteWalkViewEditor.class.cast(editor);
		    walkEditor.pauseTimers();
		}
	}
	
	public void onDestroy() {
		//清除交叉引用
		if (editor instanceof NoteWalkViewEditor) {
			NoteWalkViewEditor walkEditor = NoteWalkViewEditor.class.cast(editor);
		    walkEditor.onDestroy();
		    clearXWalkStaticState();
		    if (walkEditor.getExtensionManager()!=null) {
		    	walkEditor.getExtensionManager().onDestroy();
		    }
		    clearBuiltinExtensions();
		    clearMessagingMethods();
		} else if (editor instanceof NoteWebViewEditor) {
			NoteWebViewEditor webEditor = (NoteWebViewEditor)editor;
			webEditor.destroy();
		}
	}

	/**
	 * Nulls XWalkPresentationHost's static enduring activity and instance, but only when an
	 * instance is present.
	 */
	private void clearXWalkStaticState() {
		if (Reflect.forName("org.xwalk.core.internal.XWalkPresentationHost").getField("sInstance")!=null) {
			Reflect.forName("org.xwalk.core.internal.XWalkPresentationHost").setField("sEnduringActivity", null);
		    Reflect.forName("org.xwalk.core.internal.XWalkPresentationHost").setField("sInstance",null);
		}
	}
	
	/**
	 * Maps each built-in extension script to the field in its extension object that holds a
	 * context or activity. That field is set to null for each extension found in Crosswalk's
	 * static registry, and a missing registry or extension is skipped.
	 */
	private void clearBuiltinExtensions() {
		Map<String, String> extensionMap = new HashMap<String, String>();
	    extensionMap.put(
	            "jsapi/launch_screen_api.js",
	            "mContext");
	    extensionMap.put(
	            "jsapi/wifidirect_api.js",
	            "mActivity");
	    Reflect builtinExtensions = Reflect.forName("org.xwalk.core.internal.extension.BuiltinXWalkExtensions");
	    if (builtinExtensions.getField("sBuiltinExtensions")!=null) {
	    	HashMap<String,Object> extMap = (HashMap<String,Object>)builtinExtensions.getField("sBuiltinExtensions");
		    for (String extKey : extensionMap.keySet()) {
		    	if (extMap!=null && extMap.get(extKey)!=null) {
		    		Reflect extensionClass = Reflect.wrap(extMap.get(extKey));
		    		String fieldName = extensionMap.get(extKey);
		    		extensionClass.setField(fieldName, null);
		    	}
		    }
	    }
	}
	
	/**
	 * Empties Crosswalk messaging's static method map when it exists.
	 */
	private void clearMessagingMethods() {
		Reflect messagingClass = Reflect.forName("org.xwalk.core.internal.extension.api.messaging.Messaging");
		if (messagingClass.getField("sMethodMap")!=null) {
			HashMap<String,?> methodMap = (HashMap<String,?>)messagingClass.getField("sMethodMap");
			if (methodMap!=null)
				methodMap.clear();
		}
	}

	public void onHiddenChanged(boolean hidden) {
		LogUtils.info(logTag, "onHiddenChanged:"+hidden);
		// Visibility follows the host only when Crosswalk renders through a SurfaceView, since
		// initCrosswalk sets that surface to draw above the window.
		if (editor instanceof NoteWalkViewEditor) {
			NoteWalkViewEditor walkEditor = NoteWalkViewEditor.class.cast(editor);
			SurfaceView sv = CrossWalkUtils.findSurfaceView(walkEditor);
			if (sv!=null) {
				if (hidden) {
					walkEditor.setVisibility(View.GONE);
				} else {
					walkEditor.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Returns the editor as a View for the two known editor classes, or null otherwise, including
	 * when no editor is set.
	 */
	public View getContentView() {
		return this.editor instanceof NoteWalkViewEditor?NoteWalkViewEditor.class.cast(this.editor):
									this.editor instanceof NoteWebViewEditor?NoteWebViewEditor.class.cast(this.editor):
										null;
	}
}
