/*
 * Writes a Spring @Service query implementation for a JPA repository straight into a module's
 * target/generated-sources folder rather than through a Filer. generateService derives names from
 * the repository, then for each @Query method emits a method that calls the repository and copies
 * every Object[] row of the returned page into a new model object. Column names and types come
 * from ModelCreator.getSql and SqlParser.selectedFieldNames and are read by position, so their
 * order must follow the query's select list. The two path helpers turn the base package into the
 * output file name.
 */
package com.ai.abc.api.gen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

import org.springframework.data.jpa.repository.Query;
import org.springframework.util.StringUtils;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class ServiceCreator {
    /**
     * For com.ai.abc.order.service.repository.OrderRepository this gives field orderRepository,
     * package com.ai.abc.order.service.impl and class OrderQueryImpl implementing OrderQuery.
     */
    public static void generateService(TypeElement repository) {
        String repositoryName = repository.getQualifiedName().toString();
        int lastDot = repositoryName.lastIndexOf(".");
        String repositorySimpleName = repositoryName.substring(lastDot+1);
        String repositoryRef = StringUtils.uncapitalize(repositorySimpleName);
        // The replace drops ".service.repository" wherever it occurs; a repository outside that
        // package keeps its full package as the base.
        String basePackageName = repositoryName.substring(0,lastDot).replace(".service.repository","");
        String packageName = basePackageName+".service.impl";
        String serviceClassName = repositorySimpleName.replace("Repository","QueryImpl");

        String fileName = getServiceSourceFileName(basePackageName, serviceClassName );


        StringBuilder serviceString = new StringBuilder();
        serviceString.append("package ").append(packageName).append(";\n");
        // Imports the base model and service.api packages and the repository itself, which is then
        // injected by field.
        serviceString.append("import ").append(basePackageName).append(".model.*;").append("\n")
                .append("import ").append(basePackageName).append(".service.api.*;").append("\n")
                .append("import ").append(repositoryName).append(";\n")
                .append("import org.springframework.beans.factory.annotation.Autowired;").append("\n")
                .append("import org.springframework.stereotype.Service;").append("\n")
                .append("import org.springframework.data.domain.PageRequest;").append("\n")
                .append("import org.springframework.data.domain.Page;").append("\n")
                .append("import java.util.*;").append("\n")
                .append("import com.ai.abc.core.annotations.TenantCodeFilterEnable;").append("\n")
                .append("@Service").append("\n")
                .append("public class ").append(serviceClassName).append(" implements ")
                .append(serviceClassName.replace("Impl","")).append(" {").append("\n")
                .append("    ").append("@Autowired").append("\n")
                .append("    ").append("private ").append(repositorySimpleName).append(" ").append(repositoryRef).append(";").append("\n");


        // 获取方法列表
        for(Element methodDeclaration : repository.getEnclosedElements()){
            // Only @Query methods are served, as ModelCreator makes their models.
            if(methodDeclaration instanceof ExecutableElement && methodDeclaration.getAnnotation(Query.class) != null){
                ExecutableElement method = (ExecutableElement) methodDeclaration;
                // The select list of the query decides how many columns each row is expected to
                // carry and what type each one is.
                String sql = ModelCreator.getSql(method);
                List<Map<String,String>> fieldNames = SqlParser.selectedFieldNames(sql);

                String methodName = method.getSimpleName().toString();
                if(!methodName.equals("<init>")){
                    // The model type is the capitalized method name, so findByStatus returns
                    // List<FindByStatus>.
                    String modelName = StringUtils.capitalize(methodName);

                    serviceString.append("    @TenantCodeFilterEnable").append("\n");
                    serviceString.append("    public List<").append(modelName).append("> ").append(methodName);

                    // A method with no parameters gets "()" and its body too.
                    List<? extends VariableElement> parameters = method.getParameters();
                    if(null!=parameters){
                        serviceString.append("(");
                        // Builds the declared parameter list and the argument list for the
                        // repository call in step.
                        int count = 0;
                        String paramString = "";
                        String paramValueString = "";
                        for(VariableElement parameter : parameters){
                            if(count > 0){
                                paramString += ",";
                                paramValueString += ",";
                            }
                            String paramType = parameter.asType().toString();
                            String paramName = parameter.getSimpleName().toString();

                            // A Pageable is exposed as a CommonRequest named commonRequest, and
                            // the call passes PageRequest.of with its page number and page size.
                            if(paramType.equals("org.springframework.data.domain.Pageable")){
                                paramType ="com.ai.abc.api.model.CommonRequest";
                                paramName = "commonRequest";
                                paramValueString = paramValueString+"PageRequest.of(commonRequest.getPageNumber(),commonRequest.getPageSize())";
                            }else{
                                paramValueString = paramValueString+paramName;
                            }
                            paramString = paramString+paramType+" "+paramName;
                            count++;
                        }


                        StringBuilder exceptionString = new StringBuilder();
                        List<? extends TypeMirror> exceptions = method.getThrownTypes();
                        if (!exceptions.isEmpty()) {
                            exceptionString.append(" throws ");
                        }
                        int eCount = 0;
                        for (TypeMirror ex: exceptions){
                            if(eCount > 0){
                                exceptionString.append(",");
                            }
                            exceptionString.append(ex.toString());
                            eCount++;
                        }
                        // The thrown types are copied, so the generated method declares the same
                        // exceptions as the repository method.
                        serviceString.append(paramString).append(")").append(exceptionString).append("{").append("\n");
                        serviceString.append("        ")
                                .append("List<").append(modelName).append("> retList = new ArrayList<>();\n");
                        // The repository result is assigned to Page<Object[]>, so each @Query
                        // method is expected to return a page of row arrays.
                        serviceString.append("        ")
                                .append("Page<Object[]> pageObject = ").append(repositoryRef).append(".").append(methodName)
                                .append("(").append(paramValueString).append(");\n");
                        serviceString.append("        ")
                                .append("List<Object[]> queryResultList = pageObject.getContent();\n");
                        // An empty or null content list yields an empty result list, never null.
                        serviceString.append("        ")
                                .append("if (null!=queryResultList && !queryResultList.isEmpty()){\n");
                        serviceString.append("        ")
                                .append("    for(Object[] objAry : queryResultList){\n");
                        serviceString.append("        ")
                                .append("        ");
                        serviceString.append(modelName).append(" rowObj = new ").append(modelName).append("();\n");

                        // attrCount is both the array index read from objAry and the suffix of the
                        // local variable names, so the first field reads objAry[0] into value0.
                        int attrCount = 0;
                        for(Map<String,String> fieldNameMap : fieldNames){
                            String fieldName = "";
                            String fieldType = "";
                            // 只取第一个字段名及其类型
                            Iterator<String> iterator = fieldNameMap.keySet().iterator();
                            // Only the first key of each map counts; a map with several keys has
                            // the rest ignored.
                            if (iterator.hasNext()) {
                                fieldName = iterator.next();
                                fieldType = fieldNameMap.get(fieldName);
                            }

                            // Drops an alias prefix, so o.order_id becomes order_id; a dot at
                            // position 0 is kept.
                            int dot = fieldName.indexOf(".");
                            if(dot > 0){
                                fieldName = fieldName.substring(dot+1);
                            }
                            // A key mapped to null falls back to String.
                            if(null == fieldType){
                                fieldType = "String";
                            }

                            String attrValueName = "value"+attrCount;
                            // The setter called is "set" followed by the result of this
                            // conversion.
                            String attributeName = CamelCaseStringUtil.underScore2Camel(fieldName,false);
                            serviceString.append("        ")
                                    .append("        ");
                            // Each column is first turned into a string, a null column into null.
                            // String, Long and Integer are parsed from that string; any other type
                            // is cast directly from objAry.
                            serviceString.append("String ").append(attrValueName).append("StringValue = ").append("null == objAry[").append(attrCount).append("] ? null : String.valueOf(objAry[").append(attrCount).append("]").append(");\n");
                            // Matching ignores case, so a type given as string or long also takes
                            // these branches, with the declared type keeping the text as given.
                            if(fieldType.equalsIgnoreCase("String")){
                                serviceString.append("        ")
                                        .append("        ");
                                serviceString.append("String ").append(attrValueName).append(" = ").append(attrValueName).append("StringValue").append(";\n");
                            }else if(fieldType.equalsIgnoreCase("Long")){
                                serviceString.append("        ")
                                        .append("        ");
                                serviceString.append(fieldType).append(" ").append(attrValueName).append(" = ").append("null == ").append(attrValueName).append("StringValue ? null : Long.valueOf(").append(attrValueName).append("StringValue").append(");\n");
                            }else if(fieldType.equalsIgnoreCase("Integer")){
                                serviceString.append("        ")
                                        .append("        ");
                                serviceString.append(fieldType).append(" ").append(attrValueName).append(" = ").append("null == ").append(attrValueName).append("StringValue ? null : Integer.valueOf(").append(attrValueName).append("StringValue").append(");\n");
                            }else{
                                serviceString.append("        ")
                                        .append("        ");
                                serviceString.append(fieldType).append(" ").append(attrValueName).append(" = (").append(fieldType).append(")objAry[").append(attrCount).append("]").append(";\n");
                            }

                            // The setter runs only for non-null values, so a null column leaves
                            // the model's default in place.
                            serviceString.append("        ").append("        if(null!=").append(attrValueName).append("){").append("\n");
                            serviceString.append("        ").append("            rowObj.set").append(attributeName)
                                    .append("(").append(attrValueName).append(")").append(";\n");
                            serviceString.append("        ").append("        }\n");
                            attrCount++;
                        }
                        // Each row is added even when every column was null.
                        serviceString.append("        ").append("        retList.add(rowObj);\n");
                        serviceString.append("        ").append("    }\n");
                        serviceString.append("        ").append("}\n");
                        serviceString.append("        ").append("return retList;\n");
                        serviceString.append("    ").append("}\n");
                    }
                }
            }

        }


        serviceString.append("}").append("\n");

        // Reached even when the repository has no @Query methods, which gives an empty class body.
        Path filePath = Paths.get(fileName);

        try {
            if (filePath.getParent() != null) {
                // Missing module and package folders are created first so the write does not fail.
                Files.createDirectories(filePath.getParent());
            }
            // CREATE with TRUNCATE_EXISTING replaces any earlier file in full; getBytes uses the
            // platform default charset.
            Files.write(filePath, serviceString.toString().getBytes(), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            // An I/O error is only printed, and the caller is not told that no file was written.
            e.printStackTrace();
        }
    }


    /**
     * Appends a separator and ClassName.java to the folder path, which already ends with a
     * separator.
     */
    public static String getServiceSourceFileName(final String basePackageName, final String className){
        String servicePath = getGeneratedSourceServicePath(basePackageName);
        StringBuilder fileName = new StringBuilder();
        fileName.append(servicePath).append(File.separator).append(className).append(".java");
        return fileName.toString();
    }


    public static String getGeneratedSourceServicePath(final String basePackageName){
        // Paths.get("") resolved to an absolute path is the JVM's current working directory, the
        // root of the result.
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        // For base package com.ai.abc.order_mgmt this gives module folder order-mgmt-service and
        // the path order-mgmt-service/target/generated-sources/com/ai/abc/order_mgmt/service/impl/
        // under the working directory; only the module folder has underscores turned into dashes.
        String componentName = basePackageName.substring(lastDot+1).replace("_","-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator).append(componentName).append("-service").append(File.separator)
                .append("target").append(File.separator).append("generated-sources").append(File.separator)
                .append(basePackageName.replace(".",File.separator)).append(File.separator)
                .append("service").append(File.separator).append("impl").append(File.separator);
        return fileName.toString();
    }

}
