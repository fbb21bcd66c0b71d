/*
 * Base suggestion used as a text item: word is its displayed text and its key for equality and
 * hashing, compared ignoring case, so "Abc" and "abc" count as one.
 */
package com.mx.garralia.address.suggestion.model;

import android.text.TextUtils;

import com.mx.garralia.address.search.SuggestionType;
import com.mx.garralia.widget.AdaptiveTextGroup;
import com.mx.brisarex.log.LogUtils;

public class Suggestion implements AdaptiveTextGroup.TextItem{
	public String word;
	public String url;
	public SuggestionType type;
	
	@Override 
	public boolean equals(Object o){
		LogUtils.warn("test_equals", "equals");
		boolean b;
		// A null or empty word makes the result false for any argument.
		if (o == null || !(o instanceof Suggestion) || TextUtils.isEmpty(word)) {
			b = false;
		}
		else{
			LogUtils.warn("test_equals", "1.word :" + this.word + "; 2.word: " + Suggestion.class.cast(o).word);
			b = this.word.equalsIgnoreCase(Suggestion.class.cast(o).word);
		}
		return b;
	}
	
	@Override
	public int hashCode(){
		int h = 0;
		if (word != null) {
			for (int i = 0; i < word.length(); i++) {
				// Passing each char through upper then lower case matches how equalsIgnoreCase
				// compares, so words it treats as equal hash alike.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(word.charAt(i)));
			}
		}
		return h;
	}
	
	@Override
	public String getText() {
		return word;
	}
}
