package com.ai.abc.api.gen;

public class ParamTypeUtil {

    /**
     * Strips package qualifiers at every generic level, e.g. "java.util.List<com.x.Foo>" gives
     * "List<Foo>".
     */
    public static String getSimpleParamType(String paramType) throws Exception{
        String returnSimpleType = "";
        // The type arguments of "Map<a.K,b.V>" are simplified one by one, split at each comma
        // that no "<" ">" pair encloses.
        int depth = 0;
        for(int i = 0; i < paramType.length(); i++){
            char c = paramType.charAt(i);
            if(c == '<'){
                depth++;
            }else if(c == '>'){
                depth--;
            }else if(c == ',' && depth == 0){
                return getSimpleParamType(paramType.substring(0,i))+","+getSimpleParamType(paramType.substring(i+1));
            }
        }
        int innerStart = paramType.indexOf("<");
        int innerEnd = paramType.lastIndexOf(">");

        String beforeString = "";
        // A type starting with "<" (index 0) is handled as a plain name. The inner part runs to
        // the last ">".
        if(innerStart > 0){
            beforeString = paramType.substring(0,innerStart);
            int lastDot = beforeString.lastIndexOf(".");
            if(lastDot>0){
                beforeString = beforeString.substring(lastDot+1);
            }
            String innerType = paramType.substring(innerStart+1,innerEnd);
            String innerSimpleType = getSimpleParamType(innerType);
            returnSimpleType += beforeString+"<"+innerSimpleType+">";
        }else{
            returnSimpleType = paramType;
            int lastDot = returnSimpleType.lastIndexOf(".");
            if(lastDot > 0){
                returnSimpleType = returnSimpleType.substring(lastDot+1);
            }
        }
        return  returnSimpleType;
    }

}
