/*
 * Suggestion preset to type HOT_WORD, holding a query with label, detail URL and rank.
 */
package com.mx.garralia.address.suggestion.model;

import com.mx.garralia.address.search.SuggestionType;

public class HotWordSuggestion extends Suggestion{
	public String label;
	public String query;
	public String detailUrl;
	public int rank;
	
	{
		type = SuggestionType.HOT_WORD;
	}
	
	public HotWordSuggestion(){
	}

	/**
	 * Keeps word equal to the query, so display and equality follow it.
	 */
	public void setQuery(String query){
		this.query = query;
		word = query;
	}
}
