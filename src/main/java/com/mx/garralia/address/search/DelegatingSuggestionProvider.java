/*
 * Answers every input with whatever the shared SearchKeywordDao's queryKeywords returns for it.
 */
package com.mx.garralia.address.search;

import com.mx.garralia.address.suggestion.model.Suggestion;

import java.util.List;

public class DelegatingSuggestionProvider implements SuggestionProvider{

	@Override
	public List<Suggestion> suggest(String input) {
		return SearchKeywordDao.getInstance().queryKeywords(input);
	}

}
