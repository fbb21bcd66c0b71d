/*
 * Builds the browser's dialogs: an exit confirmation that saves its two checkbox choices and shuts
 * the app down, update prompts that share one version dialog, a geolocation permission prompt, a
 * too-many-tabs dialog, plain messages, and a full-screen day or night transition that animates
 * in, fades out and dismisses itself. Callers reach it through one lazily created instance. The
 * update prompts and showAlert first check that the app's package is on top, and return silently
 * otherwise. showThemedDialogAsync and the themed dialog's dismiss listener share handler,
 * handlerThread and pendingDialogs under the instance lock, so a background looper lives only
 * while themed dialogs posted to it are still open.
 */
package com.mx.garralia.config;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.mx.garralia.R;
import com.mx.garralia.adblock.AdBlockManager;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.quickdial.QuickDialLayerHelper;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.statistics2.FlurryAnalytics;
import com.mx.garralia.sync.ImportAlertController2;
import com.mx.garralia.update.MxVersionHandler;
import com.mx.garralia.utils.WindowUtils;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.SnackbarManager;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.view.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class DialogFactory {

    private static final String LOGTAG = "BrowserDialogFactory";
    private static DialogFactory instance = null;

    private DialogFactory() {
    }

    /**
     * The second null check is made while holding the class lock, so a caller that waited on the
     * lock does not build a second instance.
     */
    public static DialogFactory getInstance() {
        if (instance == null) {
            synchronized (DialogFactory.class) {
                if (instance == null) {
                    instance = new DialogFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false without showing anything when the no-tips preference is set, after clearing
     * history if the clear-on-exit preference is also set. Otherwise it shows the bottom-sheet
     * dialog and returns true, and the exit is left to the confirm button.
     */
    public boolean showExitConfirm(final Activity mx) {
        final SharedPreferences prefs = SharedPrefUtils
                .getPreferences(mx.getApplicationContext());

        boolean isClearHistory = prefs.getBoolean(mx
                .getString(R.string.pref_key_clear_history_exit), false);

        boolean isExitNotTips = prefs.getBoolean(
                mx.getString(R.string.pref_key_exit_not_tips), false);

        if (isExitNotTips) {
            if (isClearHistory)
                HistoryManager.getInstance().clearHistory();
            return false;
        }
        // One listener serves both checkboxes: it picks the analytics event by view id and reports
        // the new state as value "1" or "0".
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                String eventId;
                if (buttonView.getId() == R.id.clear_history_cb) {
                    eventId = "setting_exit_clear_history";
                } else {
                    eventId = "setting_exit_clear_history_notip";
                }
                Map<String, String> map = new HashMap<String, String>();
                if (isChecked) {
                    map.put("value", "1");
                } else {
                    map.put("value", "0");
                }
                FlurryAnalytics.logEventWithParams(eventId, map);
            }
        };
        View layout = View.inflate(mx, R.layout.dialog_exit_app_layout, null);
        final CheckBox clearHistoryCb = (CheckBox) layout
                .findViewById(R.id.clear_history_cb);

        // The saved state is applied before the listener is attached, so restoring it is not
        // logged as a user change. The no-tips box starts unchecked because this point is reached
        // only when that preference is false.
        clearHistoryCb.setChecked(isClearHistory);
        clearHistoryCb.setOnCheckedChangeListener(checkListener);
        final CheckBox exitNoTipsCb = (CheckBox) layout
                .findViewById(R.id.exit_no_tips_cb);
        exitNoTipsCb.setOnCheckedChangeListener(checkListener);

        Dialog alert = new MxAlertDialog.Builder(mx).setTitle(mx
                .getString(R.string.dialog_exit_title)).setView(layout)
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.common_confirm,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices take effect and are saved only on confirm; cancelling leaves
                        // both preferences as they were, even if the boxes were toggled.
                        if (clearHistoryCb.isChecked()) {
                            HistoryManager.getInstance().clearHistory();
                        }

                        SharedPrefUtils.putBoolean(mx.getApplicationContext(),
                                mx.getString(R.string.pref_key_exit_not_tips),
                                exitNoTipsCb.isChecked());

                        SharedPrefUtils.putBoolean(mx.getApplicationContext(),
                                mx.getString(R.string.pref_key_clear_history_exit),
                                clearHistoryCb.isChecked());

                        dialog.dismiss();
                        // All the shutdown steps run before finish and killProcess, because
                        // killing the own process ends it at once and nothing scheduled after this
                        // point would run.
                        SharedPrefUtils.setApplyEnabled(false);
                        QuickDialLayerHelper.getInstance().setStatReported(true);
                        AdBlockManager.getInstance().flushBlockedCount();
                        AppEnvironment.getInstance().markNotFirstUse();
                        ImportAlertController2.getInstance().destroy();
                        AdBlockManager.getInstance().dispose(mx);
                        mx.finish();
                        Process.killProcess(Process.myPid());
                    }
        }).setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET).setActivityWidth(mx).create();
        alert.show();
        return true;
    }

    public void showAlert(Context context, String title) {
        // Nothing is shown while another app's activity is on top.
        if (!AppUtils.isTopActivityPackage(context, context.getPackageName())) {
            return;
        }
        
		Activity curActivity = AppUtils.getCurrentActivity();
		if (curActivity == null) {
			curActivity = AppUtils.getCurrentActivity();
		}

        // The dialog is attached to the current activity from AppUtils, not to the passed context,
        // which only supplies the package check and the title text.
        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(curActivity);
		builder.setTitle(buildUpdateTitle(context));
        // The parameter named title becomes the message body; the heading is always the formatted
        // update title.
        builder.setMessage(title);
		builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        MxAlertDialog alertDialog = builder.create();
        // Back or a tap outside dismisses it, the same as the OK button.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
	}

	public void showUpdateDialog(Activity activity, String changeLog, final String url, final String fileName) {
		// Confirm shows a download tip and starts the download with the given url and file name.
		// Both cancel paths get null runnables, so they only close the dialog.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				SnackbarManager.getInstance().showTextResource(R.string.start_download_tip);
				MxVersionHandler.getInstance().downloadUpdate(url, fileName, true);
			}
		};
		showVersionDialog(activity, buildUpdateTitle(activity), changeLog, R.string.common_ok, R.string.common_cancel, run, null, null);
	}

	public void showDownloadedUpdateDialog(final Activity activity, String changeLog, final int newVersionCode, final String filename) {
		// A null activity shows nothing.
		if (activity != null) {
			Runnable installRun = new Runnable() {
				@Override
				public void run() {
					MxVersionHandler.getInstance().installApk(activity, filename);
				}
			};
			
			// Used for both the cancel button and cancelling by back or an outside tap, so either
			// way this version is ignored; e.g. version code 412 stores true under
			// "update_ignore.412".
			Runnable ignoreRun = new Runnable() {
				@Override
				public void run() {
					//忽略本版本不再提示
					SharedPrefUtils.putBoolean(activity, "update_ignore." + newVersionCode, true);
				}
			};
			// Message layout: the change log, one blank line, then the downloaded-update notice.
			StringBuilder builder  = new StringBuilder();
			builder.append(changeLog);
			builder.append("\n\n");
			builder.append(activity.getString(R.string.downloaded_update_finished));
			showVersionDialog(activity, buildUpdateTitle(activity), builder.toString(), R.string.downloaded_update_install, R.string.downloaded_update_cancel, installRun, ignoreRun, ignoreRun);
		}
	}

	/**
	 * Shared by both update prompts. It returns without showing when another app is on top or the
	 * current activity is a NoteActivity. Each button runs its runnable, if not null, before
	 * dismissing, and the cancel listener covers closing the dialog without a button.
	 */
	private void showVersionDialog(Activity activity, String title, String changeLog, int confirmId, int cancelId,
			final Runnable confirmListener, final Runnable cancelListener, final Runnable cancelTouchListener) {
		if (!AppUtils.isTopActivityPackage(activity, activity.getPackageName())) {
            return;
        }
        if (AppUtils.getCurrentActivity() instanceof NoteActivity) {
            return;
        }
        // The two text views are filled by naming the method to call, "setText", with its argument
        // array; the current version comes from AppEnvironment.appVersionName.
        new MxAlertDialog.Builder(activity).setViewResource(R.layout.setting_checkupdate_version_dialog_layout)
                .setViewText(R.id.current_version_tv, "setText", new Object[]{AppEnvironment.appVersionName})
                .setViewText(R.id.changelog_tv, "setText", new Object[]{changeLog})
                .setPositiveButton(confirmId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (confirmListener != null)
                            confirmListener.run();
                        dialog.dismiss();
                    }
                }).setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (cancelListener != null)
                            cancelListener.run();
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cancelTouchListener != null)
                        cancelTouchListener.run();
                }
            })
                .setFlags(MxAlertDialog.FLAG_BOTTOM_SHEET | MxAlertDialog.FLAG_NO_TOP_PADDING)
                .setActivityWidth(activity).create().show();
    }

    /**
     * The context must be an Activity, because it is cast for setActivityWidth. The caller shows the
     * returned dialog. Each button passes retain = true to the callback, so the allow or deny
     * answer is kept for that origin. Closing the dialog without a button leaves the callback
     * uninvoked.
     */
    public Dialog createGeolocationDialog(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        MxAlertDialog.Builder gaBuilder = new MxAlertDialog.Builder(context);
        gaBuilder.setActivityWidth((Activity) context);
        gaBuilder.setMessage(R.string.geolocation_permission_prompt);
        // One listener serves both buttons and branches on which; any other button value only
        // dismisses, without answering the callback.
        DialogInterface.OnClickListener gaDialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
					callback.invoke(origin, true, true);
                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
					callback.invoke(origin, false, true);
                }
                dialog.dismiss();
            }
        };
        gaBuilder.setPositiveButton(R.string.common_allow, gaDialogListener);
        gaBuilder.setNegativeButton(R.string.common_deny, gaDialogListener);
        Dialog gaDialog = gaBuilder.create();
        return gaDialog;
    }

    public final Dialog createTooManyTabsDialog(Activity activity) {
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(R.string.contextmenu_close_others);
        checkBox.setButtonDrawable(R.drawable.dialog_checkbox_selector);
        // The text colour is read from SkinLoader, so it follows the active skin.
        checkBox.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        checkBox.setTextSize(14);
        checkBox.setChecked(true);
        // Both buttons only dismiss, and the dialog is returned unshown for the caller to display.
        return new MxAlertDialog.Builder(activity).setActivityWidth(activity)
                .setTitle(R.string.dialog_too_many_tabs)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        })
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        }).create();
    }
	

	private String buildUpdateTitle(Context context) {
		// update_title is used as a format pattern filled with app_name; String.format ignores the
		// argument if the pattern has no placeholder.
		String title = String.format(context.getString(R.string.update_title), context.getString(R.string.app_name));
		return title;
	}

    public void showAlertById(Activity activity, @StringRes int messageId) {
        // A null activity shows nothing; the text is resolved through the application context's
        // resources.
        if (activity != null) {
            String messageStr = activity.getApplicationContext().getResources().getString(messageId);
            showMessage(activity, messageStr);
        }
    }

    public void showMessage(Activity activity, String message) {
        MxAlertDialog.Builder builder = new MxAlertDialog.Builder(activity);
        builder.setMessage(message);
        // The button label is the common_confirm string, read from the application context.
        String titleStr = ApplicationHolder.getApplicationContext().getResources().getString(R.string.common_confirm);
        builder.setPositiveButton(titleStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setActivityWidth(activity);
        builder.create().show();
    }

    /**
     * Starts a dedicated "DialogThread" on first use and posts the dialog work to it. When the last
     * pending dialog is dismissed, its listener quits the thread and clears both fields, so the
     * next call starts a fresh thread.
     */
    public void showThemedDialogAsync(final Activity activity, final ViewGroup rootView, final boolean isNight) {
        // Runs under the same monitor as the dismiss listener, so starting the thread, counting
        // and teardown cannot interleave. The count is raised before posting, so it already
        // includes this dialog by the time its dismissal can run.
        synchronized (this) {
            // Teardown clears both fields together, so both being null means no live thread and a
            // new one is started. getLooper waits until the started thread has prepared its
            // looper.
            if (handler == null && handlerThread == null) {
                handlerThread = new HandlerThread("DialogThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            pendingDialogs++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showThemedDialog(activity, rootView, isNight);
                }
            });
        }
    }

    /**
     * Guarded by the instance lock. handler posts to handlerThread's looper, and pendingDialogs
     * counts the themed dialogs posted there whose dismissal has not yet run.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private int pendingDialogs;

    /**
     * Builds a full-screen dialog on the calling thread, shows it, and plays an entry animation of
     * about 2000 ms. It then fades out over 500 ms and dismisses the dialog 1000 ms after the
     * entry ends. The dismiss handler is created here, so the delayed dismissal runs on the
     * calling thread's looper.
     */
    public void showThemedDialog(final Activity activity, final ViewGroup rootView, final boolean isNight) {
        final Dialog dialog = new Dialog(activity, R.style.MxSearchDialogFullScreenStyle);
        Window window = dialog.getWindow();
        // The window follows the browser's immersive setting so the transition matches the current
        // screen mode.
        if (BrowserSettings.getInstance().immersiveMode) {
            WindowUtils.setImmersive(window);
        } else {
            WindowUtils.clearImmersive(window);
        }

        // Only dialogs shown on the "DialogThread" release it, and only the last pending one quits
        // it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                synchronized (DialogFactory.this) {
                    // Looper.myLooper() is the looper this listener runs on, so dismissals of
                    // dialogs shown directly on another thread leave the counter alone. E.g. two
                    // queued calls raise the count to 2; the first dismissal drops it to 1 and
                    // returns, and the second reaches 0 and quits the looper.
                    if (handlerThread == null || handlerThread.getLooper() != Looper.myLooper()) {
                        return;
                    }
                    if (--pendingDialogs > 0) {
                        return;
                    }
                    handlerThread.quit();
                    handlerThread = null;
                    handler = null;
                }
            }
        });
        final FrameLayout popContent = new FrameLayout(activity);
        new PopupWindow(popContent, ScreenUtils.getScreenWidth(activity), ScreenUtils.getScreenHeight(activity), true);

        // The night and day branches differ only in layout, status bar colour and its flag; the
        // animation timing is the same.
        if (isNight) {
            final View contentView = View.inflate(activity, R.layout.night_dialog_layout, null);
            dialog.setContentView(contentView);
            final ImageView pic2 = (ImageView) contentView.findViewById(R.id.night_pic2);
            final ImageView pic1 = (ImageView) contentView.findViewById(R.id.night_pic1);
            final ImageView pic3 = (ImageView) contentView.findViewById(R.id.night_pic3);
            final ImageView pic4 = (ImageView) contentView.findViewById(R.id.night_pic4);
            final ImageView pic5 = (ImageView) contentView.findViewById(R.id.night_pic5);
            WindowUtils.setStatusBarColor(window, activity.getResources().getColor(
                    R.color.status_bar_color), false);
            LogUtils.info("StatusBar", "Black");
            // Shown before the animators start so the views are attached while they animate.
            dialog.show();
            // Entry timing from start: the content and pic5 fade from 0.5 to 1 over 0–500 ms, and
            // pic1 scales from 0.7 over 500–1000 ms with its alpha set in 10 ms at 500. pic2 grows
            // from half size over 400–1400 ms, pic3 over 700–1700 ms and pic4 over 1000–2000 ms,
            // so the whole set ends at 2000 ms.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentView, "alpha", 0.5f, 1f).setDuration(500);
            final ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(pic5, "alpha", 0.5f, 1).setDuration(500);
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(pic1, "scaleX", 0.7f, 1f).setDuration(500);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(pic1, "scaleY", 0.7f, 1f).setDuration(500);
            ObjectAnimator objectanimator21 = ObjectAnimator.ofFloat(pic1, "alpha", 0.8f, 1f).setDuration(10);
            objectAnimator1.setStartDelay(500);
            objectAnimator2.setStartDelay(500);
            objectanimator21.setStartDelay(500);
            final ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(pic2, "scaleX", 0.5f, 1f).setDuration(1000);
            objectAnimator3.setStartDelay(400);
            final ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(pic2, "scaleY", 0.5f, 1f).setDuration(1000);
            objectAnimator4.setStartDelay(400);
            final ObjectAnimator objectanimator22 = ObjectAnimator.ofFloat(pic2, "alpha", 0.5f, 1f).setDuration(1000);
            objectanimator22.setStartDelay(400);
            final ObjectAnimator objectAnimator31 = ObjectAnimator.ofFloat(pic3, "scaleX", 0.5f, 1).setDuration(1000);
            objectAnimator31.setStartDelay(700);
            final ObjectAnimator objectanimator23 = ObjectAnimator.ofFloat(pic3, "scaleY", 0.5f, 1).setDuration(1000);
            objectanimator23.setStartDelay(700);
            final ObjectAnimator objectanimator24 = ObjectAnimator.ofFloat(pic3, "alpha", 0.5f, 1).setDuration(1000);
            objectanimator24.setStartDelay(700);
            final ObjectAnimator objectanimator25 = ObjectAnimator.ofFloat(pic4, "scaleX", 0.5f, 1).setDuration(1000);
            objectanimator25.setStartDelay(1000);
            final ObjectAnimator objectanimator26 = ObjectAnimator.ofFloat(pic4, "scaleY", 0.5f, 1).setDuration(1000);
            objectanimator26.setStartDelay(1000);
            final ObjectAnimator objectanimator27 = ObjectAnimator.ofFloat(pic4, "alpha", 0.5f, 1).setDuration(1000);
            objectanimator27.setStartDelay(1000);

            //消失动画
            final ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(contentView, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator8 = ObjectAnimator.ofFloat(pic5, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator9 = ObjectAnimator.ofFloat(pic1, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator10 = ObjectAnimator.ofFloat(pic2, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator11 = ObjectAnimator.ofFloat(pic3, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator12 = ObjectAnimator.ofFloat(pic4, "alpha", 1f, 0f);

            AnimatorSet animatorSet = new AnimatorSet();
            // All entry animators start together through play().with(); the staggering comes only
            // from each one's start delay.
            animatorSet.play(objectAnimator).with(objectAnimator5).with(objectAnimator1).with(objectAnimator2).with(objectanimator21).
                    with(objectAnimator3).with(objectAnimator4).with(objectanimator22).with(objectAnimator31).with(objectanimator23)
                    .with(objectanimator24).with(objectanimator25).with(objectanimator26).with(objectanimator27);
            // Bound to the calling thread's looper. Only message 1 is handled, and it dismisses
            // the dialog.
            final Handler disHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1) {
                        dialog.dismiss();
                    }
                }
            };

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At about 2000 ms all six views fade from 1 to 0 together. The exit animators
                    // have no duration of their own, so setDuration(500) sets it for each. The
                    // dismiss message is due 1000 ms after the entry ends, which is 500 ms after
                    // the fade finishes and around 3000 ms in all.
                    AnimatorSet animatorSet1 = new AnimatorSet();
                    animatorSet1.playTogether(objectAnimator7, objectAnimator8, objectAnimator9, objectAnimator10, objectAnimator11, objectAnimator12);
                    animatorSet1.setDuration(500);
                    animatorSet1.start();
                    disHandler.sendEmptyMessageDelayed(1, 1000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });


            // If starting the entry set throws, the fade is skipped, but the dialog is still
            // dismissed 1000 ms later, so it does not stay on screen and its dismiss listener
            // still runs.
            try {
                animatorSet.start();
            } catch (Exception e) {
                disHandler.sendEmptyMessageDelayed(1, 1000);
            }
        } else {
            // The day layout uses the same night_pic ids, so the animation code below matches the
            // night branch step for step.
            final View contentView = View.inflate(activity, R.layout.day_dialog_layout, null);
            dialog.setContentView(contentView);
            final ImageView pic2 = (ImageView) contentView.findViewById(R.id.night_pic2);
            final ImageView pic1 = (ImageView) contentView.findViewById(R.id.night_pic1);
            final ImageView pic3 = (ImageView) contentView.findViewById(R.id.night_pic3);
            final ImageView pic4 = (ImageView) contentView.findViewById(R.id.night_pic4);
            final ImageView pic5 = (ImageView) contentView.findViewById(R.id.night_pic5);
            // The day status bar uses common_app_bg with the flag true, where night uses
            // status_bar_color with false.
            WindowUtils.setStatusBarColor(window, activity.getResources().getColor(R.color.common_app_bg), true);
            LogUtils.info("StatusBar", "White");
            dialog.show();
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(contentView, "alpha", 0.5f, 1f).setDuration(500);
            final ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(pic5, "alpha", 0.5f, 1).setDuration(500);
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(pic1, "scaleX", 0.7f, 1f).setDuration(500);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(pic1, "scaleY", 0.7f, 1f).setDuration(500);
            ObjectAnimator objectanimator21 = ObjectAnimator.ofFloat(pic1, "alpha", 0.8f, 1f).setDuration(10);
            objectAnimator1.setStartDelay(500);
            objectAnimator2.setStartDelay(500);
            objectanimator21.setStartDelay(500);
            final ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(pic2, "scaleX", 0.5f, 1f).setDuration(1000);
            objectAnimator3.setStartDelay(400);
            final ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(pic2, "scaleY", 0.5f, 1f).setDuration(1000);
            objectAnimator4.setStartDelay(400);
            final ObjectAnimator objectanimator22 = ObjectAnimator.ofFloat(pic2, "alpha", 0.5f, 1f).setDuration(1000);
            objectanimator22.setStartDelay(400);
            final ObjectAnimator objectAnimator31 = ObjectAnimator.ofFloat(pic3, "scaleX", 0.5f, 1).setDuration(1000);
            objectAnimator31.setStartDelay(700);
            final ObjectAnimator objectanimator23 = ObjectAnimator.ofFloat(pic3, "scaleY", 0.5f, 1).setDuration(1000);
            objectanimator23.setStartDelay(700);
            final ObjectAnimator objectanimator24 = ObjectAnimator.ofFloat(pic3, "alpha", 0.5f, 1).setDuration(1000);
            objectanimator24.setStartDelay(700);
            final ObjectAnimator objectanimator25 = ObjectAnimator.ofFloat(pic4, "scaleX", 0.5f, 1).setDuration(1000);
            objectanimator25.setStartDelay(1000);
            final ObjectAnimator objectanimator26 = ObjectAnimator.ofFloat(pic4, "scaleY", 0.5f, 1).setDuration(1000);
            objectanimator26.setStartDelay(1000);
            final ObjectAnimator objectanimator27 = ObjectAnimator.ofFloat(pic4, "alpha", 0.5f, 1).setDuration(1000);
            objectanimator27.setStartDelay(1000);

            //消失动画
            final ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(contentView, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator8 = ObjectAnimator.ofFloat(pic5, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator9 = ObjectAnimator.ofFloat(pic1, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator10 = ObjectAnimator.ofFloat(pic2, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator11 = ObjectAnimator.ofFloat(pic3, "alpha", 1f, 0f);
            final ObjectAnimator objectAnimator12 = ObjectAnimator.ofFloat(pic4, "alpha", 1f, 0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(objectAnimator).with(objectAnimator5).with(objectAnimator1).with(objectAnimator2).with(objectanimator21).
                    with(objectAnimator3).with(objectAnimator4).with(objectanimator22).with(objectAnimator31).with(objectanimator23)
                    .with(objectanimator24).with(objectanimator25).with(objectanimator26).with(objectanimator27);

            final Handler disHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1) {
                        dialog.dismiss();
                    }
                }
            };

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Same 500 ms fade and 1000 ms dismissal delay as the night branch.
                    AnimatorSet animatorSet1 = new AnimatorSet();
                    animatorSet1.playTogether(objectAnimator7, objectAnimator8, objectAnimator9, objectAnimator10, objectAnimator11, objectAnimator12);
                    animatorSet1.setDuration(500);
                    animatorSet1.start();
                    disHandler.sendEmptyMessageDelayed(1, 1000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });


            // Same fallback as the night branch: a failed start still dismisses the dialog after
            // 1000 ms.
            try {
                animatorSet.start();
            } catch (Exception e) {
                disHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

}
