/*
 * Adds a relevance value and a label to the base suggestion fields.
 */
package com.mx.garralia.address.suggestion.model;

public class DetailedSuggestion extends Suggestion{
	public int relevance;
	public String label;
}
