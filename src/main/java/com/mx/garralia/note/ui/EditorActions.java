/*
 * Lists the editing commands an editor accepts: text styles, alignment, lists, links, images,
 * content, placeholder text and focus. WebViewEditor implements them through JavaScript calls.
 */
package com.mx.garralia.note.ui;

public interface EditorActions {

    void removeFormat();

    void setBold();

    void setItalic();

    void setUnderline();

    void setStrikeThrough();

    void setAlignLeft();

    void setAlignCenter();

    void setAlignRight();

    void setContent(String content);

    void setContentPlaceHolder(String hint);

    void focusEditor();

    void requestFirstFocus();

    void insertLink(String link, String text);

    void insertImage(String imageUrl);

    void insertOrderedList();

    void insertUnorderedList();

}
