/*
 * Opens note screens from anywhere in the app. Each entry point builds a Bundle and passes a
 * fragment type number to openFragment. When the context is already a NoteActivity, the request
 * goes to its PageCallback so the page opens inside it. Otherwise NoteActivity is started with the
 * type under "open_fragment_type" and the bundle as extras. openNoteEditor follows the same split
 * with its own keys, and openNoteHome chooses between types 64 and 80 using the stored
 * folder-depth state.
 */
package com.mx.garralia.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.Interface.PageCallback;
import com.mx.garralia.database.BrowserDatabase;
import com.mx.garralia.note.db.NoteDatabaseUtils;
import com.mx.garralia.note.db.TrashDbHelper;
import com.mx.garralia.note.note.FolderEditFragment;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.note.search.NoteSearchActivity;
import com.mx.garralia.note.utils.FolderDepthStore;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.network.NetworkUtils;

public class NoteLauncher {
	/**
	 * Hands a refresh of the trash ids for the current database to AsyncExecutor and returns
	 * without waiting for it.
	 */
	public static void syncInBackground() {
		AsyncExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				TrashDbHelper.refreshTrashIds(BrowserDatabase.getInstance().getCurrentDatabase());
			}
		});
	}
	
	/**
	 * parent is always passed under src_note, while note is added as edit_note only when non-null,
	 * so a null note leaves that key absent.
	 */
	public static void openNoteEditor(Context context, Note parent, Note note, String tag, int chooseType) {
		if (context instanceof NoteActivity) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("src_note", parent);
			bundle.putString("tag", tag);
			bundle.putInt("chooseType", chooseType);
			if (note != null) {
				bundle.putParcelable("edit_note", note);
			}
			PageCallback cb = (PageCallback)context;
			cb.handleAction(112, bundle);
		} else {
			Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), NoteActivity.class);
			intent.putExtra("open_fragment_type", 112);
			intent.putExtra("src_note", (Parcelable) parent);
			if (note != null) {
				intent.putExtra("edit_note", (Parcelable) note);
			}
			// setFlags replaces any earlier flags, so it must come before addFlags; in the reverse
			// order NEW_TASK would be dropped. Android requires NEW_TASK when an activity is
			// started from a non-Activity context such as an application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra("tag", tag);
			intent.putExtra("chooseType", chooseType);
			context.startActivity(intent);
		}
	}
	
	public static void openFragment(Context context, int fragmentType, Bundle bundle) {
		openFragmentOrActivity(context, fragmentType, bundle, true);
	}

	/**
	 * animated only reaches the in-activity callback; the Intent path ignores it. A null bundle is
	 * passed to the callback as is but skipped on the Intent path.
	 */
	public static void openFragmentOrActivity(Context context, int fragmentType,
			Bundle bundle, boolean animated) {
		if (context instanceof NoteActivity) {
			PageCallback callback = (PageCallback)context;
			callback.handleActionAnimated(fragmentType, bundle, animated);
		} else {
			Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), NoteActivity.class);
			intent.putExtra("open_fragment_type", fragmentType);
			if (bundle != null)
				intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
	
	public static void openNotes(Activity activity) {
		Bundle bundle = new Bundle();
		openFragment(activity,
				16, bundle);
	}
	
	/**
	 * An empty or null parentId omits parent_id, so the page opens exactly as openNotes opens it.
	 */
	public static void openNotesInFolder(Activity activity,
			String parentId) {
		Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(parentId))
			bundle.putString("parent_id", parentId);
		openFragment(activity,
				16, bundle);
	}
	
	public static void openNoteDetail(Activity activity, Note note) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("note", note);
		openFragment(activity,
				16, bundle);
	}
	
	public static void openNoteDefault(Activity activity, Note note) {
		openNoteWithKeyword(activity, note, null);
	}
	
	/**
	 * The keyword is added only when non-empty; openNoteDefault relies on this by passing null.
	 */
	public static void openNoteWithKeyword(Activity activity, Note note,
			String key) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("note", note);
		if (!TextUtils.isEmpty(key))
			bundle.putString("search_keyword", key);
		openFragment(activity,
				176, bundle);
	}
	
	public static void openNoteFolder(Context context, String parentId) {
		Bundle bundle = new Bundle();
		bundle.putInt("edit_mode", FolderEditFragment.FOLDER_MODE_CREATE);
		bundle.putString("parent_note_id", parentId);
		openFragment(context,
				96, bundle);
	}
	
	public static void openRootNotes(Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("parent_id", "00000003-0000-0000-0000-000000000000");
		openFragment(context,
				48, bundle);
	}
	
	/**
	 * Search needs a network: without one nothing starts and a text message is shown instead.
	 */
	public static void openNoteSearchPage(Activity activity) {
		if (NetworkUtils.isNetworkAvailable()) {
			Intent intent = new Intent();
			intent.setClass(activity.getApplicationContext(), NoteSearchActivity.class);
			activity.startActivity(intent);
		} else {
			SnackbarManager.getInstance().showTextResource(R.string.error_network);
		}
	}
	
	public static void openNoteHome(Context context,
			boolean needRecordFolder) {
		// With needRecordFolder, a restorable last folder opens type 80 directly. Otherwise the
		// current user's stored depth is cleared and the fixed folder id below is opened once, but
		// only if it is not in trash, a first-enter record is still required and the note exists.
		if (needRecordFolder) {
			String uid = AccountManager.getInstance().getUserId();
			boolean isCachedValueValid = FolderDepthStore
					.canRestoreLastFolder();
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_record_folder_depth", true);
			if (isCachedValueValid) {
				openFragment(context,
						80, bundle);
			} else {
				FolderDepthStore.clearLastFolderDepth(uid);
				boolean needRecord = FolderDepthStore
						.isFirstEnterRecordRequired();
				// Because of the && order, isNoteExist runs only after the trash and first-enter
				// checks pass.
				if (!TrashDbHelper
						.isInTrash("00000010-0000-0000-0000-000000000000")
						&& needRecord
						&& NoteDatabaseUtils.isNoteExist(null,
								"00000010-0000-0000-0000-000000000000")) {

					bundle.putString("parent_id",
							"00000010-0000-0000-0000-000000000000");
					// Clearing the flag before opening means later calls skip this branch and fall
					// through to type 64.
					FolderDepthStore.setFirstEnterRecordRequired(false);
					openFragment(context,
							80,
							bundle);
				} else {
					openFragment(context,
							64,
							bundle);
				}
			}
		} else {
			// Without needRecordFolder, type 64 opens with no bundle, so need_record_folder_depth
			// is not set.
			openFragment(context,
					64, null);
		}
	}
}
