/*
 * Groups the small event classes posted on the app's bus. Each class carries only the fields its
 * subscribers read, and the empty ones (EmptyEvent, RefreshEvent, DismissEvent) signal by their
 * type alone.
 */
package com.mx.garralia.note.note;

import com.mx.garralia.note.Note;

/*
 所有Event分类
 */
public class NoteEvents {
    public static class LabelEvent{
        public String label = "";
        public LabelEvent(String label){
            this.label = label;
        }
    }

    public static class NameEvent{
        public String name;
        public NameEvent(String name){
            this.name = name;
        }
    }

    public static class EmptyEvent{

    }

    public static class TitleEvent{
        public String text = "";
        public TitleEvent(String text) {
            this.text = text;
        }
    }

    public static class IdEvent {
        private String id;
        public IdEvent(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Pairs a network URL with its local copy; the first constructor argument becomes srcUrl.
     */
    public static class UrlPairEvent{
        private String srcUrl = "";
        private String locUrl = "";
        public UrlPairEvent(String netUrl,String locUrl){
            this.srcUrl = netUrl;
            this.locUrl = locUrl;
        }

        @Override
        public String toString() {
            return "srcUrl:"+srcUrl +" locUrl"+locUrl;
        }

        public String getSrcUrl() {
            return srcUrl;
        }

        public String getLocUrl() {
            return locUrl;
        }
    }

    /**
     * Carries a whole note to subscribers that need more than its id.
     */
    public static class NoteEvent{
        private Note note;
        public NoteEvent(Note note) {
            this.note = note;
        }
        public Note getNote() {
            return note;
        }
    }


    public static class RefreshEvent{}

    public static class ProgressEvent{
        private String title;
        private String message;
        private int code;
        public ProgressEvent(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
        public String getTitle() {
            return title;
        }

        public int getCode() {
            return code;
        }
    }

    public static class DismissEvent{

    }

    /**
     * Names a row by id; TrashListFragment removes the adapter row with that id.
     */
    public static class RemoveItemEvent{
        private String id;
        public RemoveItemEvent(String id) {
            this.id = id;
        }
        public String getId() {
            return id;
        }
    }

    /**
     * FolderChooserAdapter.selectFolder builds this event. TrashListFragment acts on it only when
     * the tag equals its own, and it returns early if either note is null.
     */
    public static class ParentFolderEvent{
        private Note sourceNote; //选中的文件夹
        private Note targetNote; //被操作的笔记
        private String tag = ""; //传递数据标签字符串

        public ParentFolderEvent(Note sourceNote) {
            this.sourceNote = sourceNote;
        }

        /**
         * Leaves both notes null, which the trash list treats as nothing to restore.
         */
        public ParentFolderEvent() {}

        public Note getSourceNote() {
            return sourceNote;
        }

        public Note getTargetNote() {
            return targetNote;
        }

        public void setTargetNote(Note targetNote) {
            this.targetNote = targetNote;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }


}
