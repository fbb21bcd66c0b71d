/*
 * Hosts a formatting toolbar inflated from a layout and turns each button press into one integer
 * command for a registered CommandListener. initViews registers this bar as the click listener of
 * the keyboard, photo, image and clear views and of nine format toggles. onClick sends the view's
 * id, or the view's Integer tag when it has one. In the other direction, setCommandState reads a
 * JSON object of editor states and sets each toggle's checked flag from its key, so the bar can
 * mirror the formatting reported by the editor.
 */
package com.mx.garralia.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.mx.garralia.R;
import com.mx.garralia.widget.LinearLayoutImageView;
import com.mx.brisarex.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteEditorBar extends FrameLayout implements View.OnClickListener{
	
	private final String logTag = "NoteEditorBar";
	
	/**
	 * Receives every command from onClick and stays null until setNoteEditorBarListener is called,
	 * so a listener must be set before any button is pressed.
	 */
	private CommandListener listener = null;
	
	/**
	 * Toggle buttons whose checked state setCommandState updates; they are looked up once in
	 * initViews.
	 */
	private LinearLayoutImageView boldButton = null;
	private LinearLayoutImageView italicButton = null;
    private LinearLayoutImageView underlineButton = null;
    private LinearLayoutImageView strikeButton = null;
    private LinearLayoutImageView alignLeftButton = null;
    private LinearLayoutImageView alignCenterButton = null;
    private LinearLayoutImageView alignRightButton = null;
    private LinearLayoutImageView unorderedListButton = null;
    private LinearLayoutImageView orderedListButton = null;
	
	/**
	 * Each constructor inflates the toolbar immediately, so the buttons exist as soon as the view
	 * is built.
	 */
	public NoteEditorBar(Context context) {
		super(context);
		initViews();
	}
	
	public NoteEditorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public NoteEditorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

	public void initViews() {
		LayoutInflater	inflater = LayoutInflater.from(getContext());
		// The layout is inflated without a parent and then added, so its root becomes a child of
		// this frame.
		View view = inflater.inflate(R.layout.editor_bar, null);
		addView(view);
		view.findViewById(R.id.editor_keyboard_id).setOnClickListener(this);
		view.findViewById(R.id.editor_photo_id).setOnClickListener(this);
		view.findViewById(R.id.editor_image_id).setOnClickListener(this);
		
		// findViewById searches this frame, which now contains the inflated view, so it finds the
		// same ids as view.findViewById.
		boldButton = (LinearLayoutImageView)findViewById(R.id.editor_bold_id);
		boldButton.setClickListener(this);
		
		italicButton = (LinearLayoutImageView)findViewById(R.id.editor_italic_id);
		italicButton.setClickListener(this);
		
		underlineButton = (LinearLayoutImageView)findViewById(R.id.editor_underline_id);
		underlineButton.setClickListener(this);
		
		strikeButton = (LinearLayoutImageView)findViewById(R.id.editor_delete_id);
		strikeButton.setClickListener(this);
		
		alignLeftButton = (LinearLayoutImageView)findViewById(R.id.editor_left_id);
		alignLeftButton.setClickListener(this);
		
		alignCenterButton = (LinearLayoutImageView)findViewById(R.id.editor_center_id);
		alignCenterButton.setClickListener(this);
		
		alignRightButton = (LinearLayoutImageView)findViewById(R.id.editor_right_id);
		alignRightButton.setClickListener(this);
		
		orderedListButton = (LinearLayoutImageView)findViewById(R.id.editor_ol_id);
		orderedListButton.setClickListener(this);
		
		unorderedListButton = (LinearLayoutImageView)findViewById(R.id.editor_ul_id);
		unorderedListButton.setClickListener(this);
		
		view.findViewById(R.id.editor_clear_id).setOnClickListener(this);
	}
	
	/**
	 * Callback for toolbar commands; the int is either a view id or a button's Integer tag.
	 */
	public interface CommandListener {
		public void onCommand(int id);
	}
	
	public void setNoteEditorBarListener(CommandListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A tag overrides the id and must be an Integer; for example, a view tagged 7 reports 7
		// whatever its id is.
		if (v.getTag()!=null)
			id = (Integer)v.getTag();
		LogUtils.warn(logTag, "id:"+id);
		listener.onCommand(id);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		LogUtils.warn(logTag, "setVisibility:"+visibility);
	}

	/**
	 * Null input leaves every toggle as it is, and text that is not valid JSON is only logged. For
	 * example, {"bold":true,"underline":false} checks bold, unchecks underline, and unchecks every
	 * other toggle because their keys are absent.
	 */
	public void setCommandState(String state) {
		if (state==null)
			return;
		try {
			JSONObject json = new JSONObject(state);
			setButtonChecked(json,"bold",boldButton);
			setButtonChecked(json,"italic",italicButton);
			setButtonChecked(json,"strikeThrough",strikeButton);
			setButtonChecked(json,"underline",underlineButton);
			setButtonChecked(json,"justifyLeft",alignLeftButton);
			setButtonChecked(json,"justifyCenter",alignCenterButton);
			setButtonChecked(json, "justifyRight", alignRightButton);
			setButtonChecked(json, "insertOrderedList", orderedListButton);
			setButtonChecked(json, "insertUnorderedList", unorderedListButton);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing or JSON-null key counts as false. A value that getBoolean can't read as a boolean
	 * is logged, and that button keeps its state.
	 */
	private void setButtonChecked(JSONObject json,String key,LinearLayoutImageView button) {
		if (button!=null) {
			boolean checked = false;
			try {
				checked = json.isNull(key)?false:json.getBoolean(key);
				button.setChecked(checked);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
