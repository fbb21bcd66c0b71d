/*
 * An abstract grid item that acts as a drop target while items in a DragCellLayout are dragged.
 * The drag callbacks sort the pointer position against this item's centre into a left zone, a
 * right zone or a centre square. The side zones reorder siblings: each shifted view takes over its
 * neighbour's layout params in a chain and slides in with a short translate animation. The centre
 * square can open a folder. A view arriving from a different drag source is pulled out of its old
 * layout and inserted here through the add-icon path. Every reorder reports the items' new indices
 * to the DragCallback, so setIDragLayer and a DragCellLayout parent are needed before any drag
 * event.
 */
package com.mx.garralia.quickdial.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.quickdial.MxQuickDialDragLayer;
import com.mx.garralia.quickdial.QuickDialDbUtils;
import com.mx.garralia.quickdial.QuickDialInfo;
import com.mx.brisarex.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the icon and title views, the folder behaviour and the move animation; this
 * class owns the ordering logic.
 */
public abstract class DragItemView extends RelativeLayout implements View.OnClickListener, DragContracts.DragEventListener {
    private final String tag = "DragItemView";
    /**
     * Direction codes passed to dispatchDrag. ADDICON means the dragged view belongs to another
     * layout and must be inserted, not swapped.
     */
    public static final int DRAG_ON_LEFT = 10003;
    public static final int DRAG_ON_RIGHT = 10004;
    public static final int DRAG_ON_FOLDER = 10005;
    public static final int DRAG_ON_ADDICON = 10006;
    protected boolean isDrop;
    protected boolean isFolder;
    /**
     * lastEnterTime is stamped by onDragMove and lastOverTime by onDragEnter; their gap drives the
     * 100 ms debounce in onDragEnter.
     */
    private long lastEnterTime = 0;
    private long lastOverTime = 0;
    /**
     * Cleared by onDragMove and set by onDragDrop.
     */
    protected boolean dragExited;
    /**
     * Null until setIDragLayer; every reorder path calls into it.
     */
    protected DragCallback dragLayer = null;

    public DragItemView(Context context) {
        super(context);
    }

    public DragItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void applyUpdateState(int updateState);

    protected abstract boolean canDropItem(Object object);

    protected abstract void enterFolder();

    protected abstract void closeFolderPanel(boolean animate);

    protected abstract Animation createMoveAnimation(int fromXDelta, int toXDelta, int fromYDelta, int toYDelta, long duration);

    public boolean getIsDrop(){
        return isDrop;
    }

    public void setIsDrop(boolean isDrop){
        this.isDrop = isDrop;
    }

    public boolean getFolder(){
        return isFolder;
    }

    public void setFolder(boolean isFolder){
        this.isFolder = isFolder;
    }

    public void setIDragLayer(DragCallback dragLayer) {
        this.dragLayer = dragLayer;
    }

    public DragContracts.DragSource getDragSource() {
        // Casts the parent, so identity comparisons with a callback's source ask whether the drag
        // came from this item's own layout.
        return (DragContracts.DragSource) getParent();
    }

    public DragCellLayout getCurrentCellLayout(){
        return (DragCellLayout) getParent();
    }

    abstract protected View getIconView();

    abstract public TextView getTitleView();

    protected void dispatchDrag(View v, int direction) {
        // Index of this item in its parent, or -1 when it has no parent.
        int dropIndex = getViewIndex(this);
        switch(direction) {
            case DRAG_ON_LEFT:
            case DRAG_ON_RIGHT:
            case DRAG_ON_FOLDER:
                LogUtils.warn(tag, "dragOn:");
                dispatchDragOn(v, direction);
                break;
            case DRAG_ON_ADDICON:
                LogUtils.warn(tag, "dragAddIcon: dropIndex = " + dropIndex);
                // Without an index there is no slot to insert into, so the dragged view only loses
                // its highlight.
                if(dropIndex != -1){
                    moveAddIconViewToScreen(v,dropIndex);
                }else{
                    dragLayer.setViewHighlight(v, false);
                }
                break;
            default:
                break;
        }
        LogUtils.warn(tag, "dragView:" + v.getClass().getName());
        LogUtils.warn(tag, "drag_action:" + direction);
        LogUtils.warn(tag, "dropIndex:" + direction);
    }

    protected void dispatchDragOn(View v, int direction) {
        switch(direction) {
            case DRAG_ON_LEFT:
                moveOverToLeftSide(v, direction);
                break;
            case DRAG_ON_RIGHT:
                moveOverToRightSide(v, direction);
                break;
            case DRAG_ON_FOLDER:
                moveOverToCenter(v);
                break;
            default:
                break;
        }
    }

    /**
     * Steps, in order: detach the incoming view from its old layout and record that layout on
     * dragLayer. On workspace 0, add a row when the next free slot lies past the managed cells and
     * the grid is below the folder row limit. Push every item from dropIndex onward one slot
     * later. On workspace 0, drop the last child if the layout is full. Finally insert the view at
     * dropIndex.
     */
    protected void moveAddIconViewToScreen(View addIconView, int dropIndex) {
        LogUtils.info(tag,"drop moveAddIconViewToScreen： dropView:" + dropIndex);
        DragCellLayout from;
        DragCellLayout.LayoutParams targetParams;
        DragCellLayout dragCellLayout = getCurrentCellLayout();
        View dropView = dragCellLayout.getChildAt(dropIndex);
        if (addIconView.getParent() != null) {
            ViewParent addIconParent = addIconView.getParent();
            if (addIconParent instanceof DragCellLayout) {
                from = (DragCellLayout) addIconParent;
                from.removeView(addIconView);
                dragLayer.setDragLayout(from);
            }
        }

        // Captured before moveForAddIcon gives the drop view new params, so this object still
        // describes the slot being taken.
        targetParams = (DragCellLayout.LayoutParams) dropView.getLayoutParams();
        LogUtils.info(tag,"drop getCellParamsFromIndex:" + dragCellLayout.getNextAddIndex());
        LogUtils.info(tag,"drop getCellParamsFromIndex:" + dragCellLayout.getCellManagerCount());
        if (dragCellLayout.getNextAddIndex() >= dragCellLayout.getCellManagerCount() && getCurrentWorkspaceNum() == 0) {
            if (dragCellLayout.getRows() < QuickDialConfig.getInstance().getFolderRows()) {
                dragCellLayout.setGridSize(dragCellLayout.getRows()+1,dragCellLayout.getColumns() );
            }
        }
        // The first free slot; the last child moves into it and starts the chain.
        DragCellLayout.LayoutParams cell = dragCellLayout.createPlacedParams(dragCellLayout.indexToCell(dragCellLayout.getNextAddIndex()));
        addIconView.setLayoutParams(targetParams);
        moveForAddIcon(dragCellLayout,dropIndex,cell);
        if (getCurrentWorkspaceNum() == 0 && dragCellLayout.isFull()) {
            // A full layout has no room for the pushed-out last child, so it is removed here.
            dragCellLayout.removeViewAt(dragCellLayout.getChildCount() - 1);
        }
        dragCellLayout.addDragItem(addIconView, dropIndex);
        moveViewToCell(addIconView, targetParams.cellX, targetParams.cellY);
    }

    //移动addIcon后面的图标
    public void moveForAddIcon(DragCellLayout currentLayout, int thisViewIndex, DragCellLayout.LayoutParams tragetPositon) {
        // Walks from the last child back to thisViewIndex. Each child takes the current target
        // params, and its old params become the target for the next one. Example: children A, B, C
        // at 0 to 2, thisViewIndex 1 and the free slot 3: C moves to 3 and B to C's old slot 2.
        // Each child animates from its old pixel offset back to zero.
        LogUtils.info(tag,"drop moveForAddIcon:thisViewIndex:" +thisViewIndex + " params:x:" + tragetPositon.pixelX + " params:y:" + tragetPositon.pixelY);
        Map<Object, Integer> entryMap = new HashMap<Object,Integer>();
        for(int i = currentLayout.getChildCount() - 1; i >= thisViewIndex; i--) {
            LogUtils.info(tag,"drop moveForAddIcon i= " + i);
            View childView = currentLayout.getChildAt(i);
            DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) childView.getLayoutParams();
            childView.setLayoutParams(tragetPositon);
            LogUtils.info(tag,"drop moveForAddIcon: cellX = " + tragetPositon.cellX + " \\ cellY = " + tragetPositon.cellY);
            int position = currentLayout.cellToIndex(tragetPositon.cellX, tragetPositon.cellY);
            // On a full workspace 0 the last child is not put in the map. Its own position and the
            // constant 3 go straight to QuickDialDbUtils.updatePosition.
            if (i == currentLayout.getChildCount() - 1 && getCurrentWorkspaceNum() == 0 && currentLayout.isFull()) {
                QuickDialInfo quickDialInfo = (QuickDialInfo)childView.getTag();
                QuickDialDbUtils.updatePosition(quickDialInfo.position, 3);
            } else {
                entryMap.put(childView.getTag(), position);
            }
            LogUtils.info(tag,"drop moveForAddIcon:" +  position);
            int fromX = params.pixelX - tragetPositon.pixelX;
            int fromY = params.pixelY - tragetPositon.pixelY;
            LogUtils.info(tag,"drop moveForAddIcon:fromX = " + fromX);
            LogUtils.info(tag,"drop moveForAddIcon:fromY = " + fromY);
            Animation moveAnimation = createMoveAnimation(fromX,0,fromY,0, 100);
            childView.startAnimation(moveAnimation);
            // Hands this child's former slot to the previous child in the walk.
            tragetPositon = params;
        }
        dragLayer.setItemPositions(entryMap);
    }

    /**
     * Finds v's index, shifts every later sibling one slot toward it, then removes v, closing the
     * gap it leaves.
     */
    public void moveOverToCenter(View v) {
        LogUtils.info(tag,"DragItemView drop moveOverToCenter ");
        int thisViewIndex = getViewIndex(v);
        if(thisViewIndex != -1){
            DragCellLayout currentLayout = getCurrentCellLayout();
            moveViewToIndex(currentLayout,v,currentLayout.getChildCount() - 1, thisViewIndex);
        }
    }

    public void moveOverToLeftSide(View v, int direction) {
        LogUtils.info(tag, "onDrag Over moveOverToLeftSide");
        // Inside the same layout the item is reordered, only when canDropAt agrees. A view from
        // another layout goes through the add-icon insertion instead.
        DragCellLayout currentLayout = (DragCellLayout)getParent();
        DragCellLayout otherLayout = (DragCellLayout)v.getParent();
        if(otherLayout != null){
            int dragIndex = otherLayout.indexOfChild(v);
            int dropIndex = currentLayout.indexOfChild(this);
            if(currentLayout == otherLayout){
                if(canDropAt( v, direction)){
                    moveInCurrentToLeftSide(currentLayout, dragIndex,dropIndex, v);
                }
            }else{
                LogUtils.info(tag, "onDrag moveOverToLeftSidethis is not parent");
                dispatchDrag(v,DRAG_ON_ADDICON);
                // Records the layout the dragged view came from and redraws it.
                dragLayer.setDragLayout(otherLayout);
                otherLayout.invalidate();
            }
        }
    }

    public void moveOverToRightSide(View v, int direction) {
        LogUtils.info(tag, "onDragOver moveOverToRightSide");
        DragCellLayout currentWorkSpace = getCurrentCellLayout();
        int dragIndex = currentWorkSpace.indexOfChild(v);
        int dropIndex = currentWorkSpace.indexOfChild(this);

        // If v is not in this layout, containsView fails before the -1 dragIndex is used.
        if(containsView( v) && canDropAt( v, direction)){
            moveInCurrentToRightSide(currentWorkSpace, dragIndex, dropIndex, v);
        }
    }

    public void moveViewToIndex(DragCellLayout currentLayout,View v,int from,int toIndex){
        DragCellLayout.LayoutParams params = (DragCellLayout.LayoutParams) v.getLayoutParams();
        // Arguments are start = toIndex and end = from, so children toIndex+1..from move back one
        // slot into the slot v occupied.
        shiftChildrenLeft(currentLayout, toIndex, from, params);
        DragCellLayout parent = (DragCellLayout)v.getParent();
        parent.removeView(v);
    }

    public void shiftChildrenLeft(DragCellLayout currentLayout, int startIndex,int endIndex, DragCellLayout.LayoutParams newPosition) {
        Map<Object, Integer> entryMap = new HashMap<Object,Integer>();
        // Example: start 2, end 4, newPosition being child 2's slot. Child 3 takes that slot at
        // index 2, then child 4 takes child 3's old slot at index 3.
        for(int i = startIndex + 1; i <= endIndex; i++) {
            View childView = currentLayout.getChildAt(i);
            DragCellLayout.LayoutParams oldParams = (DragCellLayout.LayoutParams) childView.getLayoutParams();
            childView.setLayoutParams(newPosition);
            int fromX = oldParams.pixelX - newPosition.pixelX;
            int fromY = oldParams.pixelY - newPosition.pixelY;
            TranslateAnimation animation = new TranslateAnimation(fromX,0,fromY,0);
            animation.setDuration(100);
            childView.startAnimation(animation);
            int desIndex = i - 1;
            // Records each moved child under its tag with its new index, reported once after the
            // loop.
            entryMap.put(childView.getTag(), desIndex);
            newPosition = oldParams;
        }
        dragLayer.setItemPositions(entryMap);
    }

    //本workspace左侧移动
    public void moveInCurrentToLeftSide(DragCellLayout currentLayout, int dragIndex, int dropIndex,View v) {
        // Moves v leftward onto this item. Children dragIndex-1 down to dropIndex each take the
        // slot of the child after them, starting from v's slot. Example: dragIndex 4, dropIndex 1:
        // child 3 goes to slot 4, child 2 to 3, child 1 to 2, and v lands in slot 1.
        LogUtils.info(tag, "onDrag moveInCurrentToLeftSide:dragIndex:" + dragIndex + " dropIndex:" + dropIndex);
        DragCellLayout.LayoutParams curPos = currentLayout.getCellParams(v);
        View dropView = currentLayout.getChildAt(dropIndex);
        DragCellLayout.LayoutParams dropViewPos = (DragCellLayout.LayoutParams) dropView.getLayoutParams();
        Map<Object,Integer> entryMap = new HashMap<Object,Integer>();
        for(int i = dragIndex - 1; i >= dropIndex; i--) {
            View childView = currentLayout.getChildAt(i);
            DragCellLayout.LayoutParams oldParams = currentLayout.getCellParams(childView);
            childView.setLayoutParams(curPos);
            int position = currentLayout.cellToIndex(curPos.cellX,curPos.cellY);
            entryMap.put(childView.getTag(),position);

            int fromX = oldParams.pixelX - curPos.pixelX;
            int fromY = oldParams.pixelY - curPos.pixelY;
            TranslateAnimation animation = new TranslateAnimation(fromX,0,fromY,0);
            animation.setDuration(100);
            childView.startAnimation(animation);
            curPos = oldParams;
        }
        // Removing and re-adding at dropIndex keeps child order in step with slot order, which
        // later index lookups depend on.
        currentLayout.removeView(v);
        v.setLayoutParams(curPos);
        currentLayout.addView(v, dropIndex);
        currentLayout.invalidate();
        // The index reported for v comes from the drop view's original cell, not its child
        // position.
        dropIndex = currentLayout.cellToIndex(dropViewPos.cellX, dropViewPos.cellY);
        entryMap.put(v.getTag(),dropIndex);
        dragLayer.setItemPositions(entryMap);
    }


    //本workspace右侧移动
    public void moveInCurrentToRightSide(DragCellLayout currentLayout, int dragIndex, int dropIndex,View v) {
        // The drop slot is read before moveViewToIndex shifts children dragIndex+1..dropIndex back
        // one slot and removes v. Example: drag 1, drop 3: children 2 and 3 go to slots 1 and 2, v
        // is re-added at index 3 with slot 3.
        DragCellLayout.LayoutParams dropViewPosition = (DragCellLayout.LayoutParams) currentLayout.getChildAt(dropIndex).getLayoutParams();
        moveViewToIndex(currentLayout, v, dropIndex, dragIndex);
        v.setLayoutParams(dropViewPosition);
        currentLayout.addView(v, dropIndex);
        dropIndex = currentLayout.cellToIndex(dropViewPosition.cellX, dropViewPosition.cellY);
        //将tagInfo的位置更新
        dragLayer.setDragItemData(v.getTag(),dropIndex);

    }

    @Override
    public void onDragMove(DragContracts.DragSource source, View v, int dragX, int dragY, int centerX, int centerY,Object object) {
        // Stamps the time that onDragEnter's debounce measures against.
        dragExited = false;
        lastEnterTime = System.currentTimeMillis();
        LogUtils.info(tag,"onDrag Enter side icon time is " + lastEnterTime);
        // A view from another source is detached, inserted here, and dragLayer is told to update
        // data after the drop and to use the new source.
        if (source != getDragSource()) {
            DragCellLayout parent = (DragCellLayout) v.getParent();
            if(parent != null){
                dragLayer.onViewRemoved(v);
                LogUtils.info(tag,"drop onDragEnter move to the different workspace");

                // Removal happens first, so moveAddIconViewToScreen finds no parent and skips its
                // own detach step.
                parent.removeView(v);
                dragLayer.setDragLayout(parent);
                dispatchDrag(v, DRAG_ON_ADDICON);
                dragLayer.setUpdateDataAfterDrop(true);
                dragLayer.setDragSource(source);
            }
        }
    }

    @Override
    public void onDragDrop(DragContracts.DragSource source, View v, int dragX, int dragY, int centerX, int centerY,Object object) {
        LogUtils.info(tag, "onDragExit");

        dragExited = true;
        // Closes the folder panel with animation whenever the drag ends over this item.
        closeFolderPanel(true);
    }

    @Override
    public void onDragEnter(DragContracts.DragSource source, View v, int dragX, int dragY, int centerX, int centerY,Object object) {
        lastOverTime = System.currentTimeMillis();
        // Position checks within 100 ms of the last onDragMove are ignored, which keeps a
        // just-inserted view from being reordered at once.
        if(lastOverTime - lastEnterTime < 100) return;
        if (source == getDragSource()) {
            // Integer division comes first: an icon 100 px wide gives 14 * 2 = 28, a centre square
            // 56 px wide.
            int radius = getIconView().getMeasuredWidth()/7 * 2;
            LogUtils.info(tag, "onDragOver move to the same workspace:" + radius);
            if(isPointInCenter(dragX, dragY, centerX, centerY, radius)){
                //处理中间态的相关操作
                LogUtils.warn(tag, "isContainCenterCoordinate");
                // A folder opens only when the subclass accepts the dragged object and the source
                // reports itself not draggable.
                if(canDropItem(object) && !getDragSource().isDraggable()){
                    enterFolder();
                }
            }else{
                LogUtils.warn(tag, "！isContainCenterCoordinate");
                setIsDrop(false);
                // The left zone spans from x = 0 to the centre square's left edge over the full
                // height. Points neither left nor right, such as above or below the square, cause
                // no reorder.
                if(isPointLeftOfCenter(dragX,dragY,centerX,centerY,radius)) {
                    dispatchDrop(v,DRAG_ON_LEFT);
                } else if(isPointRightOfCenter(dragX,dragY,centerX,centerX,radius)){
                    dispatchDrop(v,DRAG_ON_RIGHT);
                }
                // Runs whether or not a side move happened.
                closeFolderPanel(true);
            }
        }
    }

    @Override
    public boolean onDragEnd(DragContracts.DragSource source, View v, int dragX, int dragY, int centerX, int centerY, Object object) {
        // For a drop from another source while the folder layout is shown, dragging is re-enabled
        // unless drag mode is already on. The result is whether the parent accepts drops.
        if (source != getDragSource()) {
            LogUtils.info(tag,"drop acceptDrop move to the different workspace");

            if (dragLayer.getIsFolderLayoutDisplay()) {
                LogUtils.info(tag,"drop acceptDrop closeTopContent folder");
                if (!dragLayer.isInDragMode()) {
                    dragLayer.setDragEnabled(true);
                }

            }
        }

        return getDragSource().isDropTarget();
    }

    /**
     * Scans the children in order. LEFT is true only if dragView comes after this item. RIGHT is
     * true only if dragView is found before this item, and the scan stops with false on reaching
     * this item. Any other code gives false.
     */
    public boolean canDropAt(View dragView, int beingDropView){
        DragCellLayout dragCellLayout = getCurrentCellLayout();
        boolean canDrop = false;
        boolean hasEn = false;
        View currentView;
        int currentIndex = 0;

        while(currentIndex < dragCellLayout.getChildCount()){
            currentView = dragCellLayout.getChildAt(currentIndex);

            switch(beingDropView){
                case DRAG_ON_LEFT:
                    if(this == currentView){
                        hasEn = true;
                    }
                    if(hasEn && dragView == currentView){
                        return true;
                    }else{
                        break;
                    }
                case DRAG_ON_RIGHT:
                    if(currentView == dragView){
                        return true;
                    }else if(currentView == this){
                        return canDrop;
                    }else{
                        break;
                    }
                default:
                    break;
            }
            currentIndex = currentIndex + 1;
        }

        return canDrop;
    }
    public void dispatchDrop(View v, int direction) {
        dispatchDrag(v, direction);
    }

    public boolean containsView(View view){
        boolean contains = false;
        DragCellLayout currentCellLayout = getCurrentCellLayout();
        if(currentCellLayout.indexOfChild(view) != -1){
            contains = true;
        }
        return contains;
    }

    private int getViewIndex(View itemView) {
        DragCellLayout currentCellLayout = getCurrentCellLayout();
        return currentCellLayout == null ? -1 : currentCellLayout.indexOfChild(itemView);
    }

    public boolean isPointInCenter(int dragX,int dragY,int centerX,int centerY,int radius){
        // Rect.contains includes left and top but not right and bottom, so centre (50,50) with
        // radius 28 accepts x and y in 22..77.
        Rect CenterRect = new Rect();
        CenterRect.left = centerX - radius;
        CenterRect.top = centerY - radius;
        CenterRect.right = centerX + radius;
        CenterRect.bottom = centerY + radius;
        return CenterRect.contains(dragX, dragY);
    }

    public boolean isPointRightOfCenter(int dragX, int dragY, int centerX, int centerY, int offset){
        Rect rect = new Rect();
        rect.left = centerX + offset;
        rect.top  = 0;
        // Bounds come from this view's own size, so drag coordinates must be local to this view.
        rect.right = getWidth();
        rect.bottom = getHeight();
        return rect.contains(dragX,dragY);
    }

    public boolean isPointLeftOfCenter(int dragX, int dragY, int centerX, int centerY, int offset){
        Rect rect = new Rect();
        rect.left = 0;
        rect.top  = 0;
        rect.right = centerX - offset;
        rect.bottom = getHeight();
        return rect.contains(dragX, dragY);
    }

    private int getCurrentWorkspaceNum() {
        ViewParent ancestor = getParent();
        // Climbs ancestors to the MxQuickDialDragLayer. With none found the result is -1, which
        // the workspace == 0 checks treat like any other workspace.
        while(ancestor != null && !(ancestor instanceof MxQuickDialDragLayer)){
            LogUtils.warn(tag, "cur parent:" + ancestor.getClass().getName());
            ancestor = ancestor.getParent();
        }
        int workspaceNum = -1;
        if(ancestor != null && ancestor instanceof MxQuickDialDragLayer){
            MxQuickDialDragLayer dragLayer = MxQuickDialDragLayer.class.cast(ancestor);
            workspaceNum = dragLayer.getWorkspaceNum();
        }
        return workspaceNum;
    }

    abstract protected void moveViewToCell(View dragView, int newCellX, int newCellY);

    /**
     * From startIndex to the end, each child takes newPos and passes its old slot on, recorded
     * under its own index i. Moves last 480 ms, each delayed 40 ms more than the previous:
     * startIndex 2 starts child 2 at 0, child 3 at 40 and child 4 at 80. The callback fires once
     * the whole set ends.
     */
    public void animateCellsFrom(DragCellLayout.LayoutParams newPos,int startIndex,DragCellLayout.CellAnimatorCallback callback){
        DragCellLayout currentCellLayout = getCurrentCellLayout();
        Map<Object,Integer> entryMap = new HashMap<Object,Integer>();
        DragCellLayout.LayoutParams oldPos ;
        AnimatorSet scaleDown = new AnimatorSet();
        for(int i = startIndex; i<= currentCellLayout.getChildCount() - 1; i++) {
            View childView = currentCellLayout.getChildAt(i);
            entryMap.put(childView.getTag(),i);
            oldPos = (DragCellLayout.LayoutParams) childView.getLayoutParams();
            childView.setLayoutParams(newPos);
            long delay = (i - startIndex) * 40;
            ObjectAnimator moveX = ObjectAnimator.ofFloat(childView, "translationX", oldPos.pixelX - newPos.pixelX, 0);
            moveX.setDuration(480L);

            ObjectAnimator moveY = ObjectAnimator.ofFloat(childView, "translationY", oldPos.pixelY - newPos.pixelY, 0);
            moveY.setDuration(480L);


            // An AnimatorSet interpolator applies to all its child animations, so setting it on
            // every pass is harmless.
            scaleDown.setInterpolator(new FastOutSlowInInterpolator());
            if (delay > 0) {
                scaleDown.play(moveX).with(moveY).after(delay);
            } else {
                scaleDown.play(moveX).with(moveY);
            }
            newPos = oldPos;
        }
        scaleDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                callback.onCellAnimatorEnd();
            }
        });
        scaleDown.start();
        // Positions are reported right away, before the animations finish.
        dragLayer.setItemPositions(entryMap);
    }
}
