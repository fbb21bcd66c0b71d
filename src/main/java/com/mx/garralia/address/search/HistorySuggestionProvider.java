/*
 * Turns a typed query into visit-history suggestions by asking the shared HistoryManager for
 * matching records and copying each record's title and url into a HistorySuggestion, keeping the
 * order of the history result.
 */
package com.mx.garralia.address.search;

import com.mx.garralia.address.suggestion.model.HistorySuggestion;
import com.mx.garralia.address.suggestion.model.Suggestion;
import com.mx.garralia.history.HistoryDb;
import com.mx.garralia.history.HistoryManager;

import java.util.ArrayList;
import java.util.List;

public class HistorySuggestionProvider implements SuggestionProvider {

	@Override
	public List<Suggestion> suggest(String query) {
		List<HistoryDb.HistoryItem> items = HistoryManager.getInstance().queryHistory(query);
		return convertHistory(items);
	}
	
	private List<Suggestion> convertHistory(List<HistoryDb.HistoryItem> list){
		List<Suggestion> result = new ArrayList<Suggestion>();
		for(int i = 0; i < list.size(); i++){
			HistoryDb.HistoryItem item = list.get(i);
			HistorySuggestion s = new HistorySuggestion();
			// The page title becomes the word, so display text and duplicate checks follow the
			// title.
			s.word = item.title;
			s.url = item.url;
			result.add(s);
		}
		return result;
	}

}
