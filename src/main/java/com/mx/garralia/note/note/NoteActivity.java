/*
 * Hosts note pages as fragments and chooses each page from an integer type. The launch intent's
 * type extra, which defaults to 128 when missing, goes through handleAction into
 * handleActionAnimated. That method looks up a fragment tagged with the type's decimal text or
 * builds one with createFragment, adds it to the back stack, hides the current top fragment and
 * shows the new one.
 */
package com.mx.garralia.note.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseFragment;
import com.mx.garralia.core.MultistageFragmentActivity;
import com.mx.garralia.utils.SoftKeyboardHelper;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.view.ViewUtils;

public class NoteActivity extends MultistageFragmentActivity {
    public static final String FRAGMENT_OPEN_TAG = "open_fragment_type";
    private final String logTag = "NoteActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTabletMode(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_pager);
        SurfaceView surfaceView = new SurfaceView(this);
        // This second setContentView replaces the note_pager layout with a zero-size SurfaceView;
        // pages are then added to android.R.id.content.
        setContentView(surfaceView, new ViewGroup.LayoutParams(0, 0));
        SoftKeyboardHelper.attach(this);

        final Intent intent = getIntent();
        if (intent != null) {
            // When the intent carries no type, 128 is used, and createFragment maps it to
            // NotePager.
            int fragType = intent.getIntExtra(FRAGMENT_OPEN_TAG, 128);
            handleAction(fragType, intent.getExtras());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void handleActionAnimated(int type, Bundle extra, boolean animated) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag is the type as text; for example, type 64 gives the tag "64". It is used both to
        // find an existing fragment and to name the back-stack entry.
        String fragmentTag = "" + type;
        BaseFragment newFragment = (BaseFragment) fm.findFragmentByTag(fragmentTag);
        // handleAction always passes true, so each call through it creates a new fragment even
        // when one with the same tag exists; only a direct call with animated false reuses one.
        boolean forceNewPage = animated;
        if (forceNewPage || newFragment == null) {
            newFragment = createFragment(type);
            if (extra != null) {
                // Arguments are set only on a newly created fragment; a reused one keeps its
                // earlier arguments and extra is ignored.
                newFragment.setArguments(extra);
            }

            ft.add(android.R.id.content, newFragment, fragmentTag);
            ft.addToBackStack(fragmentTag);
        }
        // The top fragment is read before commit, so it is the page beneath the new one; it is
        // hidden rather than removed, so popping the back stack shows it again.
        Fragment topFrag = getStackTopFragment();
        if(topFrag!=null){
            ft.hide(topFrag);
        }
        ft.show(newFragment);
        ft.commit();
    }

    @Override
    public void handleAction(int type, Bundle extra) {
        handleActionAnimated(type, extra, true);
    }

    /**
     * Any type not listed, including unknown values, falls back to NoteContentFragment.
     */
    private BaseFragment createFragment(int type) {
        BaseFragment ret = null;
        switch (type) {
            case 80:
                ret = new NoteListFragment();
                break;
            case 64:
                ret = new FolderHomepageFragment();
                break;
            case 112:
                ret = new FolderChooserFragment();
                break;
            case 96:
                ret = new FolderEditFragment();
                break;
            case 128:
                ret = new NotePager();
                break;
            case 16:
                ret = new NoteEditFragment();
                break;
            case 32:
                ret = new TrashListFragment();
                break;
            case 48:
                ret = new LinkFragment();
                break;
            case 176:
                ret = new NoteBrowsingFragment();
                break;
            case 192:
                ret = new NoteRecentlyFragment();
                break;
            default:
                ret = new NoteContentFragment();
                break;
        }
        return ret;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.warn(logTag, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseContext((Context) this);
        LogUtils.warn(logTag, "onDestroy");
    }

}
