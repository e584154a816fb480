/*
 * Parses an Alipay reply made of name={value} pairs separated by semicolons into a map that the
 * two getters read. A null input gives an empty map, so both getters then return null.
 */
package com.alipay;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 拆分支付宝返回的 resultStatus={…};result={…};memo={…}
public class PayResult {
	/**
	 * The lazy value ends only at a closing brace followed by ;name={ or by the end of the text,
	 * so result={a}b} yields a}b.
	 */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)");
	private Map<String, String> fields = new HashMap<String, String>();

	public PayResult(String rawResult) {
		Matcher m = FIELD.matcher(rawResult == null ? "" : rawResult);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
	}

	public String getResultStatus() {
		return fields.get("resultStatus");
	}

	public String getResult() {
		return fields.get("result");
	}
}
