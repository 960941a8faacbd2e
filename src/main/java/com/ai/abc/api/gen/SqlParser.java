package com.ai.abc.api.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlParser {
	/**
	 * Returns one single-entry map per selected column, name to type, in select-list order;
	 * unmarked columns default to "String".
	 */
	public static List<Map<String, String>> selectedFieldNames(String sql) {
		// A line break counts as a space, so the tokens it separates stay apart.
		String fieldSql = sql.trim().replace("\n", " ").replaceAll("[ ]+", " ");
		// Case-insensitive, so the first "from" anywhere, even inside a column name, cuts the list
		// there.
		int fromPos = fieldSql.toUpperCase().indexOf("from".toUpperCase());
		if (fromPos > 0) {
			fieldSql = fieldSql.substring(0, fromPos);
		}
		// Assumes the text starts with a select keyword plus one space; shorter input throws.
		fieldSql = fieldSql.substring("select".length() + 1).trim();
		// Splitting on every comma also splits function arguments.
		String[] fields = fieldSql.split(",");
		List<Map<String, String>> fieldMetaDataList = new ArrayList<Map<String, String>>();
		for (String fieldDesc : fields) {
			fieldDesc = fieldDesc.trim();
			// a field may carry its type in a trailing comment, e.g. "name/*Integer*/"
			int startP = fieldDesc.indexOf("/*");
			int endP = fieldDesc.indexOf("*/");
			String fieldName = fieldDesc;
			Map<String, String> fieldMap = new HashMap<String, String>();
			if (startP > 0 && endP > startP) {
				fieldName = fieldName.substring(0, startP).trim();
				String typeDesc = fieldDesc.substring(startP + 2, endP);
				typeDesc = typeDesc.replace("*", "").trim();
				fieldMap.put(fieldName, typeDesc);
			} else {
				fieldMap.put(fieldName, "String");
			}
			fieldMetaDataList.add(fieldMap);
		}
		return fieldMetaDataList;
	}
}
