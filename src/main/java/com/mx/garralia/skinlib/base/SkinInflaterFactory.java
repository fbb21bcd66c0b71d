/*
 * Acts as the inflater's Factory2. Flagged tags are built here and recorded as a SkinItem holding
 * the view and its resource-backed attributes, while unflagged tags get null so the inflater
 * builds them itself. The items list is the shared state: addSkinView appends to it, applySkin
 * replays it through SkinLoader, removeSkinViews prunes it for a fragment, and clean empties it.
 * Values are read from SkinLoader only when apply runs, so they follow whichever skin is loaded at
 * that moment.
 */
package com.mx.garralia.skinlib.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.brisarex.view.ViewUtils;
import com.mx.garralia.skinlib.listener.SkinChangeListener;
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Inflates the views that opt in with skin:enable="true" (namespace
 * http://schemas.android.com/android/skin), remembers which of their background, textColor and src
 * attributes name resources, and sets those again from the current skin when the skin changes.
 */
public class SkinInflaterFactory implements LayoutInflater.Factory2 {
    public static final String SKIN_NAMESPACE = "http://schemas.android.com/android/skin";
    /**
     * Tried in order for names without a dot, so a bare TextView resolves to
     * android.widget.TextView; the first class that loads is used.
     */
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    /**
     * One attribute to set again: its XML name (background, textColor or src) and the resource id
     * it referenced at inflation.
     */
    private static class SkinAttr {
        final String name;
        final int resId;

        SkinAttr(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }
    }

    private static class SkinItem {
        final View view;
        final List<SkinAttr> attrs;

        SkinItem(View view, List<SkinAttr> attrs) {
            this.view = view;
            this.attrs = attrs;
        }

        /**
         * textColor is skipped on views that are not TextView, and src on views that are not
         * ImageView; background applies to any view.
         */
        void apply() {
            SkinLoader loader = SkinLoader.getInstance();
            for (SkinAttr attr : attrs) {
                if ("background".equals(attr.name)) {
                    view.setBackground(loader.getDrawable(attr.resId));
                } else if ("textColor".equals(attr.name) && view instanceof TextView) {
                    // When the skin names this colour the result is a single-colour list, so the
                    // per-state colours of the app's own list give way to one colour.
                    ColorStateList colors = loader.getColorStateList(attr.resId);
                    ((TextView) view).setTextColor(colors);
                } else if ("src".equals(attr.name) && view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(loader.getDrawable(attr.resId));
                }
            }
            // Runs after the attributes are set, and also for items with no attributes, so a
            // custom view can redraw what the three attributes don't cover.
            if (view instanceof SkinChangeListener) {
                ((SkinChangeListener) view).onSkinChanged();
            }
        }
    }

    /**
     * Every view this factory created, in inflation order, held until removeSkinViews or clean
     * drops it.
     */
    private final List<SkinItem> items = new ArrayList<>();

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Tags without skin:enable="true" fall through to the inflater's default creation, and
        // nothing is recorded for them.
        if (!attrs.getAttributeBooleanValue(SKIN_NAMESPACE, "enable", false)) {
            return null;
        }
        View view = createView(name, context, attrs);
        if (view != null) {
            addSkinView(view, attrs);
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }

    private View createView(String name, Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        try {
            // A dotted name is a full class name, such as a custom view, and is loaded as given
            // with no prefix.
            if (name.indexOf('.') != -1) {
                return inflater.createView(name, null, attrs);
            }
            // A miss on one prefix is swallowed so the next is tried; if all three miss, the
            // method returns null and the inflater builds the tag itself.
            for (String prefix : PREFIXES) {
                try {
                    return inflater.createView(name, prefix, attrs);
                } catch (ClassNotFoundException ignored) {
                }
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return null;
    }

    private void addSkinView(View view, AttributeSet attrs) {
        List<SkinAttr> skinAttrs = new ArrayList<>();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            if (!"background".equals(attrName) && !"textColor".equals(attrName) && !"src".equals(attrName)) {
                continue;
            }
            String value = attrs.getAttributeValue(i);
            // Only references starting with "@" are kept, so a literal colour like "#FF0000" is
            // never changed by a skin; a resolved id of 0 also drops the attribute.
            if (value != null && value.startsWith("@")) {
                int resId = attrs.getAttributeResourceValue(i, 0);
                if (resId != 0) {
                    skinAttrs.add(new SkinAttr(attrName, resId));
                }
            }
        }
        SkinItem item = new SkinItem(view, skinAttrs);
        items.add(item);
        // The new view starts with the app's own values; it is switched at once only while
        // SkinLoader reports night mode, otherwise it waits for the next applySkin.
        if (SkinLoader.getInstance().isNightMode() && !skinAttrs.isEmpty()) {
            item.apply();
        }
    }

    /**
     * Sets every remembered view again from the current skin.
     */
    public void applySkin() {
        // Iterating a copy lets a listener view's onSkinChanged inflate or remove views without
        // breaking the loop.
        for (SkinItem item : new ArrayList<>(items)) {
            item.apply();
        }
    }

    /**
     * Forgets the views of a fragment (support or framework) whose view is being destroyed.
     */
    public void removeSkinViews(Object fragment) {
        View root = null;
        if (fragment instanceof android.support.v4.app.Fragment) {
            root = ((android.support.v4.app.Fragment) fragment).getView();
        } else if (fragment instanceof android.app.Fragment) {
            root = ((android.app.Fragment) fragment).getView();
        }
        // Any object that is neither fragment type, or a fragment with no view, leaves nothing to
        // remove.
        if (root == null) {
            return;
        }
        Iterator<SkinItem> it = items.iterator();
        while (it.hasNext()) {
            if (ViewUtils.isInside(it.next().view, root)) {
                it.remove();
            }
        }
    }

    /**
     * Drops every record without touching the views; applySkin then changes nothing until new
     * views are inflated.
     */
    public void clean() {
        items.clear();
    }
}
