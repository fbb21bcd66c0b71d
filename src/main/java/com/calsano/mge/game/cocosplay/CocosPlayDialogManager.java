/*
 * Maps Cocos Play event type strings to modal prompts with retry, exit, confirm or cancel buttons.
 * The constructor builds the shared click listeners once and then a table that gives each type its
 * message, button labels and listeners. show() looks a type up and falls back to an unknown-error
 * prompt with a single exit button. Retry buttons either prepare the plugins again or download the
 * game resources again for the stored game key. Exit buttons cancel the resource download or close
 * the game, then finish the activity.
 */
package com.calsano.mge.game.cocosplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.cocos.play.CocosPlay;

import java.util.HashMap;
import java.util.Map;

/**
 * 对话框管理器
 */
public class CocosPlayDialogManager {
	public static final String TAG = "DialogManager";

	/**
	 * TEXT_PROMPT is the title of every dialog, and TEXT_UNKNOWN_ERROR with TEXT_EXIT make up the
	 * fallback prompt; the table below uses literal text.
	 */
	private static final String TEXT_PROMPT = "提示";
	private static final String TEXT_RETRY = "重试";
	private static final String TEXT_EXIT = "退出";
	private static final String TEXT_CONFIRM = "确定";
	private static final String TEXT_CANCEL = "取消";
	private static final String TEXT_UNKNOWN_ERROR = "未知错误";

	/**
	 * Holds one prompt's message, button labels and listeners. A button is shown only when both
	 * its label and its listener are non-null.
	 */
	private class DialogModeInfo {
		public String msg;
		public String positiveButtonText;
		public String negativeButtonText;
		public DialogInterface.OnClickListener positiveListener;
		public DialogInterface.OnClickListener negativeListener;

		public DialogModeInfo(String msg, String positiveButtonText, String negativeButtonText,
							  DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
			set(msg, positiveButtonText, negativeButtonText, positiveListener, negativeListener);
		}

		public void set(String msg, String positiveButtonText, String negativeButtonText,
						DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
			this.msg = msg;
			this.positiveButtonText = positiveButtonText;
			this.negativeButtonText = negativeButtonText;
			this.positiveListener = positiveListener;
			this.negativeListener = negativeListener;
		}
	}

	/**
	 * Keyed by the type string given to show(), and filled once in initDialog().
	 */
	private Map<String, DialogModeInfo> mDialogModeInfoMap;
	private Activity mActivity;
	/**
	 * Passed to retryDownloadGameRes when a resource retry is clicked.
	 */
	private String mGameKey;
	private DialogInterface.OnClickListener mClickListenerReloadPlugins;
	private DialogInterface.OnClickListener mClickListenerReloadGame;
	private DialogInterface.OnClickListener mClickListenerExitFromLoading;
	private DialogInterface.OnClickListener mClickListenerExitFromGame;
	private DialogInterface.OnClickListener mClickListenerCancel;

	public CocosPlayDialogManager(Activity activity, String gameKey) {
		mActivity = activity;
		mGameKey = gameKey;
		// The listeners are created before the table, since every entry stores references to them.
		initDialog();
	}

	private void initDialog() {
		mClickListenerReloadPlugins = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "RetryReloadPluginCallback ...");
				CocosPlay.retryPreparePlugins();
				dialog.dismiss();
			}
		};

		mClickListenerReloadGame = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "RetryReloadGameCallback ...");
				// Without an engine plugin, the click does nothing and the dialog stays open,
				// because it cannot be cancelled.
				if (CocosPlay.getGameEnginePlugin() != null) {
					CocosPlay.getGameEnginePlugin().retryDownloadGameRes(mGameKey);
					dialog.dismiss();
				}
			}
		};

		mClickListenerExitFromLoading = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "ExitFromLoading ...");
				// Leaving the loading screen works with or without a plugin: the dialog is
				// dismissed and the activity finishes either way.
				if (CocosPlay.getGameEnginePlugin() != null) {
					CocosPlay.getGameEnginePlugin().cancelDownloadGameRes();
				}
				dialog.dismiss();
				mActivity.finish();
			}
		};

		mClickListenerExitFromGame = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "ExitFromGame ...");
				if (CocosPlay.getGameEnginePlugin() != null) {
					CocosPlay.getGameEnginePlugin().closeGame();
				}
				dialog.dismiss();
				mActivity.finish();
			}
		};

		mClickListenerCancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "Cancel ...");
				dialog.dismiss();
			}
		};

		mDialogModeInfoMap = new HashMap<>();

		// Download and load failures of a plugin share their text and actions, and retrying
		// prepares all plugins again.
		mDialogModeInfoMap.put("error_download_plugin",
				new DialogModeInfo("加载插件失败,请检查网络设置后重试!", "重试", "退出",
						mClickListenerReloadPlugins, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("error_load_plugin",
				new DialogModeInfo("加载插件失败,请检查网络设置后重试!", "重试", "退出",
						mClickListenerReloadPlugins, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("back_from_game",
				new DialogModeInfo("确定退出游戏吗?", "确定", "取消",
						mClickListenerExitFromGame, mClickListenerCancel));
		mDialogModeInfoMap.put("back_from_loading",
				new DialogModeInfo("确定退出加载吗?", "确定", "取消",
						mClickListenerExitFromLoading, mClickListenerCancel));
		// The game-resource errors from here on retry the resource download for mGameKey, not the
		// plugins.
		mDialogModeInfoMap.put("error_network_failed",
				new DialogModeInfo("连接异常,请检查网络设置后重试!", "重试", "退出",
						mClickListenerReloadGame, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("error_no_space_left",
				new DialogModeInfo("存储空间不足,请清理后重试!", "重试", "退出",
						mClickListenerReloadGame, mClickListenerExitFromLoading));
		// Fatal types have only a confirm button, which leaves loading and finishes the activity.
		mDialogModeInfoMap.put("error_incompatible",
				new DialogModeInfo("不兼容,您的版本过低,请升级应用!", "确定", null,
						mClickListenerExitFromLoading, null));
		mDialogModeInfoMap.put("error_maintaining",
				new DialogModeInfo("游戏正在维护中,请稍候再重试!", "重试", "退出",
						mClickListenerReloadGame, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("error_invisible",
				new DialogModeInfo("游戏不可见,获取游戏信息失败!", "重试", "退出",
						mClickListenerReloadGame, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("error_game_not_exist",
				new DialogModeInfo("糟糕,游戏资源没加载到,再试试吧！", "重试", "退出",
						mClickListenerReloadGame, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("error_file_verify_wrong",
				new DialogModeInfo("游戏资源校验失败!", "重试", "退出",
						mClickListenerReloadGame, mClickListenerExitFromLoading));
		mDialogModeInfoMap.put("error_arch_not_supported",
				new DialogModeInfo("很抱歉,游戏暂不支持该设备!", "确定", null,
						mClickListenerExitFromLoading, null));
	}

	public void show(String type) {
		DialogModeInfo modeInfo;
		// An unknown type is logged, and its fallback is built fresh on each call without being
		// added to the map.
		if (mDialogModeInfoMap.containsKey(type)) {
			modeInfo = mDialogModeInfoMap.get(type);
		} else {
			Log.e(TAG, "Unknown dialog type: " + type);
			modeInfo = new DialogModeInfo(TEXT_UNKNOWN_ERROR, TEXT_EXIT, null,
					mClickListenerExitFromLoading, null);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Back presses and touches outside do not close it, so only the buttons can;
		// "error_incompatible", for example, shows a single confirm button.
		builder.setCancelable(false);
		builder.setTitle(TEXT_PROMPT);
		if (modeInfo.positiveButtonText != null && modeInfo.positiveListener != null) {
			builder.setPositiveButton(modeInfo.positiveButtonText, modeInfo.positiveListener);
		}
		if (modeInfo.negativeButtonText != null && modeInfo.negativeListener != null) {
			builder.setNegativeButton(modeInfo.negativeButtonText, modeInfo.negativeListener);
		}
		builder.setMessage(modeInfo.msg);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
