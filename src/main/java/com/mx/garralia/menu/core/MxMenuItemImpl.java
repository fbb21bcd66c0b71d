/*
 * Implements a menu item as an inflated LinearLayout whose title, icon and optional switch icon
 * views are found by the view ids given to the constructor. Setters write text and images straight
 * into those views, take skinned drawables and colors from SkinLoader, and keep the matching
 * resource ids for the getters. Select-state styling is data-driven: two maps, keyed by view id
 * and attribute, hold the resources, and applySelectedResources or applyUnselectedResources
 * replays one map through applyResource. Equality and hash code depend only on the command id, and
 * the menus' duplicate checks rely on that.
 */
package com.mx.garralia.menu.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;

import java.util.HashMap;

/**
 * 
 * MxMenuItem用于构造一个菜单项，MxMenuItem的view设计：
 * <pre>
 * [item]
 * -----------------------------------
 * |                                 |
 * |   <[icon]>  <[title]>   <[more]>|
 * |                                 |
 * -----------------------------------
 * </pre>
 */
public class MxMenuItemImpl extends LinearLayout implements MxMenuItem {

    private int commandId; // 该菜单项完成的命令
    /**
     * -1 marks an unset resource or view id; setItem skips drawing when either id is -1.
     */
    private int mIconId = -1; // Icon的资源ID
    private int mTitleId = -1; // 标题的资源ID
    private int mSwitchIconId = -1; //more的icon
    private int mGroup; // 该项所属的组
    private boolean highPriority = false;
    private boolean mVisible = true; // 该项是否可见,默认可见
    boolean selected;
    private int mTitleViewId = -1; // 标题的资源Id
    private int mIconViewId = -1; // Icon的资源Id
    private int mSwitchIconViewId = -1; // Icon的资源Id

    /**
     * Keys look like "viewId#attribute" and values are resource ids; the map chosen at show time
     * decides which set is applied.
     */
    private HashMap<String, Integer> mSelectedMaps = new HashMap<String, Integer>(); // 保存选中的资源Id
    private HashMap<String, Integer> mUnSelectedMaps = new HashMap<String, Integer>(); // 保存未选中的资源Id

    public MxMenuItemImpl(Context context, int layoutId,
            int titleViewId, int iconViewId) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Inflates with this as root, so the layout's views become children and findViewById works
        // for the stored ids. With this constructor the switch icon view id stays -1.
        inflater.inflate(layoutId, this);
        mTitleViewId = titleViewId;
        mIconViewId = iconViewId;
    }
    
    public MxMenuItemImpl(Context context, int layoutId,
            int titleViewId, int iconViewId, int mSwitchIconViewId) {
    	this(context,layoutId,titleViewId,iconViewId);
    	// This constructor is needed before setSwitchIconId, which looks up the view by this id.
    	this.mSwitchIconViewId = mSwitchIconViewId;
    }

    public MxMenuItemImpl bindContent(Context context, CharSequence title,
            Drawable icon, int commandId) {
        TextView titleView = (TextView) this.findViewById(mTitleViewId);
        titleView.setText(title);
        // A null icon leaves the current image in place, while the title is always replaced.
        if (icon != null) {
            ImageView iconView = (ImageView) this.findViewById(mIconViewId);
            iconView.setImageDrawable(icon);
        }
        this.commandId = commandId;
        return this;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    @Override
	public void setCommandId(int id) {
		this.commandId = id;
	}

	@Override
	public void setIcon(Drawable drawable) {
		ImageView iconView = (ImageView) this.findViewById(mIconViewId);
		iconView.setImageDrawable(drawable);
	}

	@Override
	public void setSwitchIconId(int switchIconId) {
		// Stores the resource id and shows its skinned drawable. It needs a switch icon view id
		// from the five-argument constructor, since findViewById with -1 returns null.
		mSwitchIconId = switchIconId;
		ImageView iconView = (ImageView) this.findViewById(mSwitchIconViewId);
		iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(mSwitchIconId));
	}

	@Override
	public boolean isHighPriority() {
		return highPriority;
	}

	@Override
	public void setIsHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	@Override
    public void setIcon(int iconRes) {
        // Only this overload records mIconId; setIcon(Drawable) changes the image but leaves
        // getIconId unchanged.
        mIconId = iconRes;
        ImageView iconView = (ImageView) this.findViewById(mIconViewId);
        iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(mIconId));
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) this.findViewById(mTitleViewId);
        titleView.setText(title);
        // Every title set here also resets the text color to the skin's common_text_black_dark,
        // overriding an earlier setTitleColor.
        titleView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
    }
    
    public void setTitleColor(int colorId){
    	TextView titleView = (TextView) this.findViewById(mTitleViewId);
        // The argument goes straight to setTextColor, so it must be a color value, not a resource
        // id.
        titleView.setTextColor(colorId);
    }

    @Override
    public int getIconId() {
        return mIconId;
    }
    
    public int getSwitchIconId(){
    	return mSwitchIconId;
    }

    @Override
    public int getTitleId() {
        // Only setItem assigns mTitleId, so otherwise this returns -1.
        return mTitleId;
    }

    public CharSequence getTitle() {
        TextView titleView = (TextView) this.findViewById(mTitleViewId);
        return titleView.getText();
    }

    public Drawable getIcon() {
        ImageView iconView = (ImageView) this.findViewById(mIconViewId);
        return iconView.getDrawable();
    }
        

    public void setItem(MxMenuItem item) {

        // Copies the command, icon and title resource ids from another item. The icon and title
        // are drawn only when both the resource id and the matching view id differ from -1, and
        // the title text comes from the resources with the skin's dark text color.
        commandId = item.getCommandId();
        mIconId = item.getIconId();
        mTitleId = item.getTitleId();

        if (-1 != mIconId && -1 != mIconViewId) {
            ImageView iconView = (ImageView) this.findViewById(mIconViewId);
            iconView.setImageDrawable(SkinLoader.getInstance().getDrawable(mIconId));
        }

        if (-1 != mTitleId && -1 != mTitleViewId) {
            TextView titleView = (TextView) this.findViewById(mTitleViewId);
            titleView.setText(this.getContext().getResources()
                    .getText(mTitleId));
            titleView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_dark));
        }
    }

    public int getGroupId() {
        return mGroup;
    }

    @Override
    public void setGroupId(int groupId) {
        mGroup = groupId;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void applySelectedResources() {
        // This iterates a HashMap, so the order in which keys are applied is unspecified.
        for (String key : mSelectedMaps.keySet()) {
            Integer value = mSelectedMaps.get(key);
            if (value != null) {
                applyResource(key, value);
            }
        }
    }

    /**
     * key的格式:View.Id#Attribute，
     * Attribute为1时替换图标或文字，为2时替换文字颜色，value为资源Id
     */
    private void applyResource(String key, int value) {
        // For key "123#2", the view with id 123 gets the skinned color for value if it is a
        // TextView. "123#1" sets an ImageView's drawable, or a TextView's text, from value. Keys
        // without '#', other attributes or a missing view change nothing. A non-numeric part
        // throws NumberFormatException, which is caught and printed.
        int separatorIndex = key.indexOf("#");
        try {
            if (separatorIndex != -1) {
                int id = Integer.parseInt(key.substring(0, separatorIndex));
                int attribute = Integer.parseInt(key
                        .substring(separatorIndex + 1));

                View view = this.findViewById(id);
                // ImageView is tested first, and attribute 2 on an ImageView has no effect.
                if (view instanceof ImageView) {
                    if (attribute == 1) {
                        ((ImageView) view).setImageDrawable(SkinLoader
                                .getInstance().getDrawable(value));
                    }
                } else if (view instanceof TextView) {
                    if (attribute == 1) {
                        ((TextView) view).setText(value);
                    } else if (attribute == 2) {
                        ((TextView) view).setTextColor(SkinLoader.getInstance()
                                .getColor(value));
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyUnselectedResources() {
        for (String key : mUnSelectedMaps.keySet()) {
            Integer value = mUnSelectedMaps.get(key);
            if (value != null) {
                applyResource(key, value);
            }
        }
    }

    @Override
    public void setSelectState(boolean state) {
        // Only records the flag; the views change when the menu later applies the selected or
        // unselected map.
        selected = state;
    }

    @Override
    public boolean getSelectState() {
        return selected;
    }

    @Override
    public void setSelectedResourceId(String key, int resourceId) {
        // A repeated key replaces the earlier resource id; the same holds for the unselected map.
        mSelectedMaps.put(key, resourceId);

    }

    @Override
    public void setUnSelectedResourceId(String key, int resourceId) {
        mUnSelectedMaps.put(key, resourceId);

    }

    @Override
    public boolean equals(Object o) {
        // Any MxMenuItem with the same command id counts as equal, whatever its title, icon or
        // group.
        if (o instanceof MxMenuItem) {
            MxMenuItem other = (MxMenuItem) o;
            return this.getCommandId() == other.getCommandId();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by returning the command id, so setCommandId also changes the hash.
        return commandId;
    }

    @Override
    public String toString() {
        return "MxMenuItemImpl [mCommandId=" + commandId + ", mIconId=" + mIconId
                + ", mTitleId=" + mTitleId + ", mGroup=" + mGroup
                + ", mVisible=" + mVisible + ", mTitleViewId=" + mTitleViewId
                + ", mIconViewId=" + mIconViewId + "]";
    }
}
