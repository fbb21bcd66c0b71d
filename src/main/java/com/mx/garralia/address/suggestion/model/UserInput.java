/*
 * Classifies typed text: a web URL goes to url with TYPE_URL, anything else to word with
 * TYPE_SEARCH_WORD.
 */
package com.mx.garralia.address.suggestion.model;

import com.mx.brisarex.text.UrlUtils;

public class UserInput extends Suggestion{
	public static final int TYPE_SEARCH_WORD = 1;
	public static final int TYPE_URL = 2;
	public int inputType;
	
	public void setInput(String s){
		if(UrlUtils.isWebUrl(s)){
			url = s;
			inputType = TYPE_URL;
		}else{
			word = s;
			inputType = TYPE_SEARCH_WORD;
		}
	}
	
}
