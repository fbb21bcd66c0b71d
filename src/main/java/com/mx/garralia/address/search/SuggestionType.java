/*
 * Categories tagged on each Suggestion through its type field.
 */
package com.mx.garralia.address.search;

public enum SuggestionType{
	SEARCH_HISTORY,
	HOT_WORD,
	SUGGESTION,
	VISIT_HISTORY,
	APPLICATION
}
