package com.ai.abc.api.gen;

import org.springframework.util.StringUtils;

public class CamelCaseStringUtil {

    /**
     * Turns an underscore column name into camel case: "user_name" gives "userName" when
     * smallCamel is true (the field name), and "UserName" when it is false (the part after
     * get/set).
     */
    public static String underScore2Camel(String underScoreName, boolean smallCamel) {
        StringBuilder camelName = new StringBuilder();
        for (String part : underScoreName.split("_")) {
            // Tests the built length, not the part's position, so a leading underscore keeps the
            // next part small: "_order_id" gives "orderId".
            if (camelName.length() == 0 && smallCamel) {
                camelName.append(StringUtils.uncapitalize(part));
            } else {
                camelName.append(StringUtils.capitalize(part));
            }
        }
        return camelName.toString();
    }
}
