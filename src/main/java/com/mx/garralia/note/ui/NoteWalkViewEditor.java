/*
 * Adapts a Crosswalk view into the note editor by loading a bundled editor page and driving it
 * with JavaScript calls. The URL, folder and title setters URL-encode their argument before
 * building a Note.* call, while the placeholder setters insert their text as it is. Resource
 * requests are answered by NoteUtils using the current noteId. Link clicks leave the page only in
 * read-only mode. For editable notes, the reported height shrinks by the edit bar when the view
 * gets smaller, and ScrollSyncTask later moves the scroll position by a step once scrolling has
 * settled.
 */
package com.mx.garralia.note.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.note.note.NoteEvents;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.utils.ActivityUtils;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.xwalk.core.XWalkView;

public class NoteWalkViewEditor extends WalkViewEditor implements NoteEditorView {
	private static final String LOG_TAG = "NoteWalkViewEditor";
	
	/**
	 * Passed to NoteUtils.interceptResourceRequest; it is empty until setNoteId is called.
	 */
	private String noteId = "";
	
	private ScrollSyncTask scrollSyncTask = null;
	/**
	 * Pixels subtracted from the height in onSizeChanged; stays 0 until setEditBarHeight is
	 * called.
	 */
	private int editBarHeight = 0;
	// no initializer: set in setupWebView()
	private int orientation;
	
	public NoteWalkViewEditor(Context context) {
		super(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public NoteWalkViewEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NoteWalkViewEditor(Context context,boolean editable, boolean skinDisabled) {
		super(context);
		// These assignments run only after super returns.
		this.editable = editable;
		this.skinLocked = skinDisabled;
	}
	
	@Override
	protected void setupWebView() {
		// The editor page and the background are set before the base setup runs. The orientation
		// is recorded afterwards as the baseline for onSizeChanged.
		editorUrl = "file:///android_asset/note_editor/editor_note.html";
		this.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
		super.setupWebView();
		orientation = this.getResources().getConfiguration().orientation;
	}

	@Override
	public void setNoteId(String id) {
		this.noteId = id;
	}
	
	@Override
	public void setUrl(String url) {
		try {
			// Encoding lets the value sit inside a single-quoted script string: a b'c becomes
			// a+b%27c, so the page has to decode it.
			runJavascript("javascript:Note.setUrl('" + URLEncoder.encode(url, "UTF-8") + "');");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setFolderName(String label) {
		try {
			runJavascript("javascript:Note.setFolderName('" + URLEncoder.encode(label, "UTF-8") + "');");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private String keyWord = "";
	@Override
	public void setTitle(String title) {
		LogUtils.warn(LOG_TAG, "setTitle:"+title);
		try {
			runJavascript("javascript:Note.setTitle('" + URLEncoder.encode(title,"UTF-8") + "');");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setEditorEnabled(boolean isEnabled) {
		runJavascript("javascript:Note.getNoteInfo("+isEnabled+");");
	}

	@Override
	public void setTitlePlaceHolder(String text) {
		runJavascript("javascript:Note.setTitlePlaceholder('"+text+"');");
	}

	@Override
	public void setUrlPlaceHolder(String text) {
		runJavascript("javascript:Note.setUrlPlaceholder('"+text+"');");
	}

	@Override
	public void setKeyWord(String word) {
		this.keyWord = word;
	}

	/**
	 * step is a scroll step in pixels. The task is created once and keeps its first offset and
	 * step, then it is restarted 500 ms after each call.
	 */
	@Override
	public void adjustScrollForEditBar(int step) {
		int contentHeight = (int) (getContentHeight()*getScaleY());
		LogUtils.warn(LOG_TAG,"scaleY:"+getScaleY()+" height:"+getHeight()+" offset:"+computeVerticalScrollOffset()+" range:"+computeVerticalScrollRange()+" extent:"+computeVerticalScrollExtent());
		LogUtils.warn(LOG_TAG, "scrollY:"+computeVerticalScrollOffset()+" contentHeight:"+contentHeight+" height:"+getHeight()+" editorBar:"+step+"x:"+getPaddingTop()+" y:"+getPaddingBottom());
		int oldOffset = computeVerticalScrollOffset();
		// Pending runs are removed before reposting, so a burst of calls leaves one run 500 ms
		// after the last call.
		if (oldOffset>=0) {
			if (scrollSyncTask==null)
				scrollSyncTask = new ScrollSyncTask(oldOffset,step,this);
			removeCallbacks(scrollSyncTask);
			postDelayed(scrollSyncTask, 500);
		}
	}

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
		this.editBarHeight = height;
	}
	
	private boolean editable = true;
	private boolean skinLocked = false;
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		LogUtils.warn(LOG_TAG, "onSizeChanged:"+w+" "+h+" "+ow+" "+oh);
		int or = getResources().getConfiguration().orientation;
		// When an editable view shrinks without rotating, the edit bar height is also taken off: h
		// 1200 from oh 1800 with a 120 bar reports 1080. Rotations, growth and the first layout
		// (oh 0) pass through unchanged.
		if (oh!=0 && h<oh && this.orientation==or && editable) {
			super.onSizeChanged(w, h-editBarHeight, ow, oh);
			LogUtils.warn(LOG_TAG, "onSizeChanged:"+w+" "+(h-editBarHeight)+" "+ow+" "+oh+" bar:"+editBarHeight);
		} else {
			super.onSizeChanged(w, h, ow, oh);
		}
		this.orientation = or;
	}

	@Override
	public void insertLink(String path,String name) {
		// The script built by NoteUtils is passed to load as the URL, with null content.
		String json = NoteUtils.buildReplaceImageScript(path,name);
		LogUtils.info(LOG_TAG, json);
		load(json,null);
	}

	@Override
	public void onPageLoaded(XWalkView view, String url) {
		// Read-only notes are made non-editable in the page once it has loaded.
		if (!editable)
			runJavascript("javascript:RE.setEditable('false');");
	}

	@Override
	public WebResourceResponse interceptRequest(XWalkView view, String url) {
		return NoteUtils.interceptResourceRequest(url,noteId);
	}

	@Override
	public boolean shouldOverrideUrl(XWalkView view, String url) {
		// true keeps the view from navigating in read-only mode. There, http links open in
		// MxBrowserActivity from the current activity, mailto links open a send intent, and other
		// URLs are dropped. In editable mode, false lets the view handle every URL.
		boolean result = true;
		if (!editable) {
			if (TextUtils.indexOf(url, "http")==0) {
				Intent intent = new Intent(AppUtils.getCurrentActivity(),MxBrowserActivity.class);
				intent.putExtra("url", url);
				AppUtils.getCurrentActivity().startActivity(intent);
			} else if (url.startsWith("mailto:")) {
				try{
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
					// NEW_TASK allows starting an activity from the view's context, which need not
					// be an activity.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getContext().startActivity(it);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else
			result = false;
		return result;
	}
	
	@Override
	public void onCommandState(String commandState) {
		super.onCommandState(commandState);
		// The state string is posted as a TitleEvent after the base class has handled it.
		ActivityUtils.postEvent(new NoteEvents.TitleEvent(commandState));
	}

	/**
	 * Polls the scroll offset every 100 ms until it stops changing, then scrolls once. Polling
	 * also stops after 5000 ms of reposts or when the view is gone. elapsed and lastOffset carry
	 * over between runs of the same task, and the view is held weakly.
	 */
	public static class ScrollSyncTask implements Runnable{
		
		int lastOffset = 0;
		int stepDelay = 100;
		int elapsed = 0;
		
		int startOffset = 0;
		int offsetStep = 0;
		WeakReference<XWalkView> viewRef = null;
		
		public ScrollSyncTask(int offset, int step, XWalkView view) {
			startOffset = offset;
			offsetStep = step;
			viewRef = new WeakReference<XWalkView>(view);
		}
		
		private void scheduleNext() {
			elapsed += stepDelay;
			if (elapsed<5000 && viewRef.get()!=null)
				viewRef.get().postDelayed(this, stepDelay);
		}
		
		@Override
		public void run() {
			int curOffset = 0;
			if (viewRef.get()!=null)
				curOffset = viewRef.get().computeVerticalScrollOffset();
			if (viewRef.get()!=null) {
				// A lastOffset of 0 counts as not yet sampled, so an offset that stays at exactly
				// 0 keeps polling until the time limit.
				if (lastOffset==0) {
					lastOffset = curOffset;
					scheduleNext();
				} else if (curOffset!=lastOffset) {
					lastOffset = curOffset;
					scheduleNext();
				} else if (curOffset>startOffset) {
					if (curOffset>startOffset+offsetStep)
						viewRef.get().scrollTo(0, curOffset+offsetStep);
					else
						viewRef.get().scrollTo(0, startOffset+offsetStep);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A pending scroll task is also cancelled so that it can't run against the destroyed view.
		super.onDestroy();
		if (scrollSyncTask!=null)
			removeCallbacks(scrollSyncTask);
	}

	public void removeLoadingIndicator() {
		evaluateJs("javascript:removeLoading();");
	}

	@Override
	public void setContent(String content) {
		removeLoadingIndicator();
		super.setContent(content);
	}
	
	@Override
	public void onPageUpdated() {
		super.onPageUpdated();
		// After each page update, the current skin name is sent to the page unless skinning is
		// locked.
		if (!skinLocked) {
			evaluateJs("javascript:changeSkin('"+SkinLoader.getInstance().getSkinName()+"');");
		}
	}
}
