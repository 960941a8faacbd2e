/*
 * Generates one serializable JavaBean class for each @Query method of a repository given as a
 * TypeElement, with one field per column the query selects. generateQueryModel drives the work: it
 * reads the SQL through getSql, asks SqlParser for the selected columns and builds the class text.
 * It then derives two paths from the same base package: getModelSourceFileName gives the source
 * location under a sibling "<component>-model" module's generated-sources tree, and
 * getCompileModelPath gives the target/classes directory it is compiled into. Every path is rooted
 * at the process working directory, so the build must run from the directory that holds that model
 * module.
 */
package com.ai.abc.api.gen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;

import org.springframework.data.jpa.repository.Query;
import org.springframework.util.StringUtils;

public class ModelCreator {

    public static void generateQueryModel(TypeElement repository){
        for (Element methodDeclaration : repository.getEnclosedElements()) {
            // A method without @Query, such as a derived or default one, gets no model.
            if (methodDeclaration instanceof ExecutableElement && methodDeclaration.getAnnotation(Query.class) != null) {
                ExecutableElement method = (ExecutableElement) methodDeclaration;
                String sql = getSql(method);
                // Each list entry stands for one selected column, keyed by column name with its
                // Java type as value; a null or empty list means the method gets no class.
                List<Map<String, String>> fieldNames = SqlParser.selectedFieldNames(sql);
                if(null != fieldNames && fieldNames.size()>0){
                    // The class is named after the method, so findActiveUsers gives
                    // FindActiveUsers, and overloads of one method name share a single file, the
                    // last one written remaining.
                    String className = StringUtils.capitalize(method.getSimpleName().toString());

                    String repositoryName = repository.getQualifiedName().toString();
                    int lastDot = repositoryName.lastIndexOf(".");
                    // Every ".service.repository" is removed from the repository's package to get
                    // the base package: com.x.order.service.repository.OrderRepository gives base
                    // com.x.order and model package com.x.order.model.
                    String basePackageName = repositoryName.substring(0,lastDot).replace(".service.repository","");
                    String packageName = basePackageName+".model";

                    String fileName = getModelSourceFileName(basePackageName,className);
                    StringBuilder modelString = new StringBuilder();
                    modelString.append("package ").append(packageName).append(";\n")
                            .append("import java.io.Serializable;").append("\n")
                            .append("public class ").append(className).append(" implements Serializable {").append("\n");
                    for(Map<String, String> fieldNameMap:fieldNames){
                        String fieldName = "";
                        String fieldType = "";
                        Iterator<String> iterator = fieldNameMap.keySet().iterator();
                        // Only the first key of the map is read, and a column whose type is null
                        // becomes a String field.
                        if(iterator.hasNext()){
                            fieldName = iterator.next();
                            fieldType = fieldNameMap.get(fieldName);
                        }
                        if(null == fieldType){
                            fieldType = "String";
                        }
                        int dot = fieldName.indexOf(".");
                        // A table alias is stripped where there is one, as ServiceCreator does, so
                        // every selected column becomes a field: "t.user_name" and "user_name"
                        // both become field userName with getUserName/setUserName.
                        if(dot>0){
                            fieldName = fieldName.substring(dot+1);
                        }
                        fieldName = CamelCaseStringUtil.underScore2Camel(fieldName,true);
                        String capFieldName = StringUtils.capitalize(fieldName);
                        modelString.append("    ").append("private ").append(fieldType).append(" ").append(fieldName).append(";\n\n")
                                .append("    ").append("public ").append(fieldType).append(" get").append(capFieldName).append("(){").append("\n")
                                .append("    ").append("    ").append("return this.").append(fieldName).append(";\n")
                                .append("    ").append("}\n\n");

                        modelString.append("    ").append("public void set").append(capFieldName).append("(").append(fieldType).append(" ").append(fieldName).append(")").append("{").append("\n")
                                .append("    ").append("    ").append("this.").append(fieldName).append(" = ").append(fieldName).append(";\n")
                                .append("    ").append("}\n\n");
                    }
                    modelString.append("}").append("\n");
                    // Missing parent directories are created first, and an existing file is
                    // overwritten because TRUNCATE_EXISTING cuts it to zero length; the text is
                    // encoded with the platform default charset.
                    Path filePath = Paths.get(fileName);
                    try {
                        if (filePath.getParent() != null) {
                            Files.createDirectories(filePath.getParent());
                        }
                        Files.write(filePath, modelString.toString().getBytes(), StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING);
                        List<String> dependencies = new ArrayList<>();
                        // The source is compiled straight into the model module's classes
                        // directory; a failure in writing or compiling is printed and the loop
                        // goes on to the next method.
                        CompileFile.compile(fileName, getCompileModelPath(basePackageName), dependencies);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public static String getSql(ExecutableElement method){
        Query queryAnnotation = method.getAnnotation(Query.class);
        return queryAnnotation.value();
    }

    /**
     * Resolves <working dir>/<component>-model/target/classes, where the component is the last
     * segment of the base package with underscores turned into hyphens: com.x.user_center gives
     * user-center-model/target/classes.
     */
    public static String getCompileModelPath(String basePackageName){
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot+1).replace("_","-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator)
                .append(componentName).append("-model")
                .append(File.separator).append("target")
                .append(File.separator).append("classes");
        return fileName.toString();
    }

    public static String getModelSourceFileName(String basePackageName,String className){
        String modelPath = getGeneratedSourceModelPath(basePackageName);
        StringBuilder fileName = new StringBuilder();
        fileName.append(modelPath).append(File.separator)
                .append(className).append(".java");
        return fileName.toString();
    }

    /**
     * Mirrors the base package under target/generated-sources and appends model, matching the
     * package line written into the class: com.x.user_center gives
     * user-center-model/target/generated-sources/com/x/user_center/model.
     */
    public static String getGeneratedSourceModelPath(String basePackageName){
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot+1).replace("_","-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator)
                .append(componentName).append("-model")
                .append(File.separator).append("target")
                .append(File.separator).append("generated-sources")
                .append(File.separator).append(basePackageName.replace(".",File.separator))
                .append(File.separator).append("model");
        return fileName.toString();
    }

    /**
     * Points at the pom.xml of the same model module that the other path helpers resolve, using
     * the same component-name rule.
     */
    public static String getPomFileName(String basePackageName){
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot+1).replace("_","-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator)
                .append(componentName).append("-model")
                .append(File.separator).append("pom.xml");
        return fileName.toString();

    }



}
