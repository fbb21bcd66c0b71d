/*
 * Contract for turning typed input into a list of suggestions; implementations may throw
 * AddressException.
 */
package com.mx.garralia.address.search;

import com.mx.garralia.address.exception.AddressException;
import com.mx.garralia.address.suggestion.model.Suggestion;

import java.util.List;

/**
 * 搜索建议提供者
 */
public interface SuggestionProvider {
	
	public List<Suggestion> suggest(String input) throws AddressException;

}
