/*
 * A card record that adds a content string, empty by default, to the inherited fields; toString
 * shows only the record key and title.
 */
package com.mx.garralia.pwdmaster.privateinfo;

import com.mx.garralia.pwdmaster.cardbase.CardInfo;

public class PrivateInfoItem extends CardInfo {
    public String content;
    public PrivateInfoItem(){
        super();
        content = "";
    }

	@Override
	public String toString() {
		return "PrivateInfoItem{" +
				"record_key='" + recordKey + '\'' +
				", title='" + title + '\'' +
				'}';
	}
}
