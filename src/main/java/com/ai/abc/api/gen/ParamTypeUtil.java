package com.ai.abc.api.gen;

public class ParamTypeUtil {

    /**
     * Strips package qualifiers at every generic level, e.g. "java.util.List<com.x.Foo>" gives
     * "List<Foo>".
     */
    public static String getSimpleParamType(String paramType) throws Exception{
        String returnSimpleType = "";
        int innerStart = paramType.indexOf("<");
        int innerEnd = paramType.lastIndexOf(">");

        String beforeString = "";
        // A type starting with "<" (index 0) is handled as a plain name. The inner part runs to
        // the last ">", so a multi-argument type such as "Map<a.K,b.V>" recurses on "a.K,b.V" and
        // keeps only the text after its final dot.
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
