/*
 * Suggestion preset to type VISIT_HISTORY by its instance initializer.
 */
package com.mx.garralia.address.suggestion.model;

import com.mx.garralia.address.search.SuggestionType;

public class HistorySuggestion extends Suggestion{
	
	{
		type = SuggestionType.VISIT_HISTORY;
	}
}
