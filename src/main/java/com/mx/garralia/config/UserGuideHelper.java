/*
 * Shows gesture guide toasts identified by single-bit helpId flags and limits how often each
 * appears. Two records do this. The static shownMask blocks a bit from showing again in the same
 * process. tipCounts, one digit character per bit index, is persisted as a string in the default
 * SharedPreferences and raised each time a toast is shown. init must run before showGuide, or
 * context stays null and showGuide returns at once. guideShowing, cleared by the handler after
 * toastDuration, keeps a second guide from starting while one is on screen.
 */
package com.mx.garralia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.log.ApplicationHolder;
import com.mx.brisarex.log.LogUtils;

/**
 * Toast helper for product feature guides; makes sure each limited tip is shown only once.
 */
public class UserGuideHelper {
    private static final String LOG_TAG = "UserGuideHelper";
    
    private Context context;
    private static UserGuideHelper instance = null;
    /**
     * Set in showToast and cleared only by the delayed MSG_HIDE_GUIDE message, so showGuide does
     * nothing in between.
     */
    private boolean guideShowing = false;

    private boolean enabled = true;
    
    /** tip mask for each gesture */
    private static final int GESTURE_MASK = 0xC0000000;
    public static final int GESTURE_CLOSE_TAB_TIP = 1 << 0;
    public static final int GESTURE_NEW_TAB_TIP = 1 << 3;
    public static final int GESTURE_NEXT_TAB_TIP = 1 << 4;
    public static final int GESTURE_PRE_TAB_TIP = 1 << 5;
    public static final int GESTURE_UNDO_TIP = 1 << 14;
    private static final int NO_LIMIT_MASK = 1 << 31;

    private static int MSG_SHOW_TOAST = 1000;
    private static int MSG_HIDE_GUIDE = 1001;
    private int toastDuration;

    /** save state **/
    private static int shownMask = 0;
    /**
     * Counts are compared as characters: a stored '0' is below this limit and lets the toast show,
     * while '1' or higher stops it.
     */
    private static final char MAX_TIP_COUNT = '1';
    private static final String MAX_TIP_KEY = "max_tip_key";
    private char[] tipCounts;

    private final int shortDuration = 4000;
    private final int longDuration = 6000;
    
    /**
     * Handler() binds to the looper of the thread that runs this constructor, so the first
     * getInstance call needs a thread with a Looper.
     */
    private UserGuideHelper() {
    	toastDuration = longDuration;
    	
    	handler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			if (msg.what == MSG_SHOW_TOAST)
    				((Toast) msg.obj).show();
    			else if (msg.what == MSG_HIDE_GUIDE) {
    				guideShowing = false;
    			}
    		}
    	};
    	
        // Allocated here because loadTipCounts fills and returns this same array when nothing is
        // stored yet.
        tipCounts = new char[32];
    }

    public static UserGuideHelper getInstance() {
        if (instance == null) {
            synchronized (UserGuideHelper.class) {
                instance = new UserGuideHelper();
            }
        }
        return instance;
    }
    
    /**
     * Replaces the initial array with the persisted counts.
     */
    public void init(Context context) {
        this.context = context;
        tipCounts = loadTipCounts();
    }

    private boolean isNoLimit(int helpId) {
        return (helpId & NO_LIMIT_MASK) == NO_LIMIT_MASK;
    }

    private boolean hasGestureLimit(int helpId) {
        return (helpId & (GESTURE_CLOSE_TAB_TIP | GESTURE_NEW_TAB_TIP | GESTURE_NEXT_TAB_TIP
                | GESTURE_PRE_TAB_TIP | GESTURE_UNDO_TIP)) != 0;
    }
    
    private Handler handler;

    public void showGuide(int helpId, boolean force) {
        LogUtils.warn(LOG_TAG, "enableGuide=" + enabled + " helpId:" + helpId);
        if (!enabled || context == null) {
            return;
        }

        final Resources resources = context.getResources();

        final boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // A guide is skipped while another is showing, and in landscape unless force is set. For
        // isShown, shownMask 0b1001 with helpId 8 gives (9 & 8) == 8, so the call returns.
        if (!guideShowing && (force || !isLandscape)) {
        	if (isShown(helpId))
        		return;

            // When the stored count has already reached '1', the bit is only marked in shownMask
            // and no toast appears. With a count of '0', the else branch marks the bit, raises the
            // count to '1', saves the counts and shows the toast. helpIds carrying NO_LIMIT_MASK
            // always take the else branch.
            if (!isNoLimit(helpId) && hasTipsLeft(helpId)) {
            	shownMask |=  helpId;
            } else {
                // For gesture tips, a true cancel_gesture preference returns before shownMask is
                // updated, so the same tip is checked again on the next call.
                if (hasGestureLimit(helpId)) {
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                    if (sharedPreferences.getBoolean("cancel_gesture", false)) {
                        return;
                    }
                }

            	shownMask |=  helpId;
                incrementTipCount(helpId);
                /* normal tip, write the reference */
                saveTipCounts(new String(tipCounts));
                showToast(helpId);
            }
        }
    }
    
    private void showToast(int helpId) {
    	guideShowing = true;

    	Toast toast = buildToast(helpId);
    	toast.show();
		
        // Read after buildToast, which sets toastDuration to shortDuration, so guideShowing clears
        // 4000 ms after each toast.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_GUIDE, toast), toastDuration);
    }
    
    private char[] loadTipCounts() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String str = sharedPreferences.getString(MAX_TIP_KEY, "");
        char[] tips;
        // An empty stored string means a first run: all 32 slots start at '0'.
        if (str.equals("")) {
        	for (int i = 0; i < 32; ++i)
        		tipCounts[i] = '0';
        	tips = tipCounts;
        }
        else 
        	tips = str.toCharArray();
        return tips;
    }
    
    private boolean isShown(int helpId) {
    	return (shownMask & helpId) ==  helpId;
    }
    
    /**
     * Stays true, and so suppresses the toast, when the lookup throws, for example when bitIndex
     * falls outside the stored array.
     */
    private boolean hasTipsLeft(int helpId) {
    	boolean hasTips = true;
        try {
        	if (tipCounts[bitIndex(helpId)] < MAX_TIP_COUNT)
        		hasTips = false;
        } catch (Exception e) {
			e.printStackTrace();
		}
		return hasTips;
    }
    
    private void incrementTipCount(int helpId) 
    {
    	int index = bitIndex(helpId);
    	++tipCounts[index];
    }
    
    private void saveTipCounts(final String tips) {
    	final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
    	// The string is built before this call, so later increments to tipCounts do not change
    	// what this task commits.
    	AsyncExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				sharedPreferences.edit().putString(MAX_TIP_KEY, tips).commit();
			}});
    }

    
	private Toast buildToast(int helpId) {
		// Every helpId, gesture or not, ends in the createGuideToast call after the switch.
		switch (helpId) {
		case GESTURE_CLOSE_TAB_TIP:
		case GESTURE_UNDO_TIP:
		case GESTURE_NEW_TAB_TIP:
		case GESTURE_PRE_TAB_TIP:
		case GESTURE_NEXT_TAB_TIP:
			createGuideToast(context, helpId);
			break;

		default:
			break;
		}

		return createGuideToast(context, helpId);
	}

    private Toast createGuideToast(Context context, int helpId) {
        View view = View.inflate(context, R.layout.gesture_guide, null);
        TextView textView = (TextView) view.findViewById(android.R.id.message);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        switch (helpId) {
            case GESTURE_CLOSE_TAB_TIP:
                textView.setText(R.string.pref_gesture_close);
                imageView.setImageResource(R.drawable.gesture_close_guide);
                break;
            case GESTURE_NEXT_TAB_TIP:
                textView.setText(R.string.pref_gesture_next);
                imageView.setImageResource(R.drawable.gesture_next_guide);
                break;
            case GESTURE_PRE_TAB_TIP:
                textView.setText(R.string.pref_gesture_prev);
                imageView.setImageResource(R.drawable.gesture_prev_guide);
                break;
            case GESTURE_UNDO_TIP:
                textView.setText(R.string.pref_gesture_redo);
                imageView.setImageResource(R.drawable.gesture_redo_guide);
                break;

        }

        // Uses the application context for the Toast. GESTURE_NEW_TAB_TIP has no case above, so it
        // keeps whatever text and image the layout defines.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toastDuration = shortDuration;
        toast.setGravity(Gravity.TOP, 0, ApplicationHolder.getDimensionPixel(R.dimen.gesture_top));

        return toast;
    }

    /**
     * Truncates the quotient of natural logarithms to an int, giving the bit position of a
     * single-bit flag as the index into tipCounts.
     */
    public int bitIndex(int value) {
        return (int) (Math.log(value) / Math.log(2));
    }
}
