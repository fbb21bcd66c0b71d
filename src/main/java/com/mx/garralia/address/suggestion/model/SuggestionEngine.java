/*
 * Contract each search engine implements: build a request URL from the query, then parse the
 * downloaded text.
 */
package com.mx.garralia.address.suggestion.model;

import java.util.List;

/**
 * 用户输入地址栏的数据将会自动发送到搜索建议提供者，然后，搜索建议提供者要将用户的查询词发送到搜索建议引擎
 * 进行查询，并且将返回的结果转换成统一的建议信息对象
 */
public interface SuggestionEngine {
	public String buildSearchUrl(String query);
	public List<Suggestion> parseResults(String content);
}
