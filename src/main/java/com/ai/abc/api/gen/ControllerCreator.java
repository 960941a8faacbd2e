/*
 * Builds one Spring REST controller that exposes the given service or repository types and writes
 * it, uncompiled, under the component's -rest module in target/generated-sources. Each type adds
 * an @Autowired field of its API type and, for each selected method, an endpoint that calls
 * through, wraps the result in ResponseEntity and turns exceptions into a 500
 * ResponseStatusException. Fields and endpoints collect in two builders during the loop. The class
 * header comes afterwards because its List import depends on the types seen. The HTTP verb and
 * parameter bindings follow the Query flag, the method name and the parameter types.
 */
package com.ai.abc.api.gen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

import org.springframework.data.jpa.repository.Query;
import org.springframework.util.StringUtils;

public class ControllerCreator {

    // 生成Controller
    public static void genControllerCode(List<TypeElement> serviceList, String packageName, String componentName, String rootEntitySimpleName, boolean isRepository) {
        // Field declarations and endpoint methods are kept apart so that all fields come before
        // all methods in the generated class.
        StringBuilder serviceRefString = new StringBuilder();
        StringBuilder methodBodyString = new StringBuilder();
        // Set once any return or parameter type contains "List<"; this decides the java.util.List
        // import.
        boolean hasList = false;
        // Kept because packageName is later changed to the .rest package, while the file path is
        // built from the original module package.
        String basePackageName = packageName;
        try {

            for (TypeElement serviceClass : serviceList) {
                // 获取ApiClassName、ServiceRefName
                String serviceFullName = serviceClass.getQualifiedName().toString();
                int lastDot = serviceFullName.lastIndexOf(".");
                String serviceName = serviceFullName.substring(lastDot + 1);
                // 判断是否是Query
                boolean isGet = false;
                // In repository mode every type is a query and its API type follows ApiCreator's
                // naming, so OrderRepository is injected as OrderQuery. Otherwise "Impl" is
                // removed, so OrderQueryImpl becomes OrderQuery, and a name ending in Query marks
                // a query service.
                if (isRepository) {
                    isGet = true;
                    serviceName = serviceName.replace("Repository", "Query");
                } else {
                    serviceName = serviceName.replace("Impl", "");
                    if (serviceName.endsWith("Query")) {
                        isGet = true;
                    }
                }

                // The uncapitalized name is both the field name and the first URL segment, for
                // example orderQuery.
                String serviceRefName = StringUtils.uncapitalize(serviceName);
                List<ExecutableElement> methods = new ArrayList<>();
                // 构造ApiClassName引用
                serviceRefString
                        .append("    @Autowired").append("\n")
                        .append("    private ").append(serviceName)
                        .append(" ")
                        .append(serviceRefName)
                        .append(";\n");
                // 获取所有方法
                for (Element methodDeclaration : serviceClass.getEnclosedElements()) {
                    // Only public non-constructor methods become endpoints, of a repository only
                    // its @Query methods.
                    if ((methodDeclaration instanceof ExecutableElement) &&
                            methodDeclaration.getModifiers().contains(Modifier.PUBLIC) &&
                            (!isRepository || methodDeclaration.getAnnotation(Query.class) != null) &&
                            !methodDeclaration.getSimpleName().toString().equals("<init>")) {
                        methods.add((ExecutableElement) methodDeclaration);
                    }
                }
                if (!methods.isEmpty()) {
                    // 在决定真实的REST访问方式时，还要根据方法名来决定，如果没有，很难推理参数的意义
                    // 生成方法
                    for (ExecutableElement method : methods) {
                        // Decided per method, as RestProxyCreator does: only a method that takes a
                        // CommonRequest is forced to POST.
                        boolean useCommonRequest = false;
                        // TypeMirror.toString gives the fully qualified form, for example
                        // java.util.List<com.example.order.model.Order>.
                        String returnType = method.getReturnType().toString();
                        String methodName = method.getSimpleName().toString();
                        if (isRepository) {
                            // A repository endpoint returns what the generated interface declares:
                            // a List of the capitalized method name. That name also replaces
                            // rootEntitySimpleName for this method, so only a parameter of that
                            // type is bound from the body.
                            rootEntitySimpleName = StringUtils.capitalize(methodName);
                            returnType = "List<" + rootEntitySimpleName + ">";
                        }
                        // The verb is chosen before parameters are seen: Get for a method of a
                        // non-repository Query service, Delete for a name starting with "del", and
                        // Post for the rest. So findById on OrderQuery maps to GET, deleteOrder on
                        // OrderService to DELETE, and a repository's findById to POST.
                        String type = "Post";
                        if (isGet && !isRepository) {
                            type = "Get";
                        } else if (methodName.startsWith("delete") || methodName.startsWith("del")) {
                            type = "Delete";
                        }
                        // The URL is relative to the class-level "/" + componentName mapping, so
                        // findById on orderQuery is served at /order/orderQuery/findById.
                        String url = "/" + serviceRefName + "/" + methodName;
                        // 获取返回类型
                        if (returnType.contains("List<")) {
                            hasList = true;
                        }
                        // From here on the type is written in the form
                        // ParamTypeUtil.getSimpleParamType returns, so it has to resolve through
                        // the imports of the generated header.
                        returnType = ParamTypeUtil.getSimpleParamType(returnType);
                        String extReturnType = "";
                        // A void endpoint returns nothing, so it neither wraps nor stores a
                        // result.
                        if (returnType.equals("void")) {
                            extReturnType = "void ";
                        } else {
                            extReturnType = "ResponseEntity<" + returnType + "> ";
                        }
                        // 方法参数声明
                        String paramString = "";
                        // 用于调用方法
                        String paramValueString = "";
                        // Declarations and call arguments are built side by side, comma-separated
                        // after the first, so the call passes the parameters in declared order.
                        int count = 0;
                        // 获取参数
                        for (VariableElement parameter : method.getParameters()) {
                            String paramType = parameter.asType().toString();
                            if (paramType.contains("List<")) {
                                hasList = true;
                            }
                            String paramName = parameter.getSimpleName().toString();
                            // This is the same swap as in ApiCreator: the endpoint declares
                            // CommonRequest commonRequest and passes it to the API method
                            // generated with that signature.
                            if (paramType.equals("org.springframework.data.domain.Pageable")) {
                                paramType = "com.ai.abc.api.model.CommonRequest";
                                paramName = "commonRequest";
                            }
                            if (count > 0) {
                                paramString = paramString + ",";
                                paramValueString = paramValueString + ",";
                            }
                            paramValueString = paramValueString + paramName;
                            paramType = ParamTypeUtil.getSimpleParamType(paramType);
                            // The check runs on the simplified type with startsWith, so a generic
                            // CommonRequest<...> counts too. One such parameter later turns the
                            // whole endpoint into POST.
                            boolean isCommonRequestParam = paramType.startsWith("CommonRequest");
                            if (isCommonRequestParam) {
                                useCommonRequest = true;
                            }
                            // 非CommonRequest类型的都当参数看待，除delete外
                            if (isCommonRequestParam || !type.equals("Delete")) {
                                if (paramType.equals(rootEntitySimpleName) || isCommonRequestParam) {
                                    paramString = paramString + "@RequestBody ";
                                } else {
                                    paramString = paramString + "@RequestParam(\"" + paramName + "\") ";
                                }
                            } else {
                                // Delete请求的参数作为url路径
                                paramString = paramString + "@PathVariable(value = \"" + paramName + "\") ";
                                url = url + "/{" + paramName + "}";
                            }
                            paramString = paramString + paramType + " " + paramName;
                            count++;
                        }
                        // 使用CommonRequest参数时统一用Post请求
                        if (useCommonRequest) {
                            type = "Post";
                        }
                        String mappingAnno = "";
                        // All three mappings declare JSON in UTF-8 for both request and response;
                        // equalsIgnoreCase compares against the names chosen above.
                        if (type.equalsIgnoreCase("Post")) {
                            mappingAnno = "@PostMapping(value=\"" + url + "\",produces=\"application/json;charset=utf-8\","
                                    + "consumes =\"application/json;charset=utf-8\")";
                        } else if (type.equalsIgnoreCase("Get")) {
                            mappingAnno = "@GetMapping(value=\"" + url + "\",produces=\"application/json;charset=utf-8\","
                                    + "consumes =\"application/json;charset=utf-8\")";
                        } else {
                            mappingAnno = "@DeleteMapping(value=\"" + url + "\",produces=\"application/json;charset=utf-8\","
                                    + "consumes =\"application/json;charset=utf-8\")";
                        }
                        // The endpoint keeps the API method's name and takes the parameter
                        // declarations built above.
                        methodBodyString.append("    ").append(mappingAnno).append("\n")
                                .append("    public ").append(extReturnType).append(" ").append(methodName).append("(")
                                .append(paramString).append(")")
                                .append("{").append("\n");
                        // 增加try catch异常捕获
                        methodBodyString.append("        try {\n");
                        // A non-void result is held in a local named returnValue of the simplified
                        // return type, for example "List<FindOrders> returnValue =
                        // orderQuery.findOrders(commonRequest);".
                        if (!returnType.equals("void")) {
                            methodBodyString.append("            " + returnType + " returnValue = ");
                        }
                        methodBodyString.append(" " + serviceRefName + "."
                                + method.getSimpleName().toString() + "(" + paramValueString + ");\n");

                        if (!returnType.equals("void")) {

                            // For a return type containing CommonResponse, the generated code
                            // checks isSuccess(): success gives 200 with the value, otherwise the
                            // same value is sent with 500. Any other result is always returned
                            // with 200.
                            if (returnType.contains("CommonResponse")) {
                                methodBodyString.append("            if(returnValue.isSuccess()){\n")
                                        .append("                return ResponseEntity.ok(returnValue);\n")
                                        .append("            }else{\n")
                                        .append("                ResponseEntity resp = new ResponseEntity(returnValue,HttpStatus.INTERNAL_SERVER_ERROR);\n")
                                        .append("                return resp;\n")
                                        .append("            }\n");
                            } else {
                                methodBodyString.append("            return ResponseEntity.ok(returnValue);\n");
                            }
                        }
                        // log is the field that Lombok's @Slf4j, placed on the class below, adds.
                        // The error is logged and rethrown as a 500 ResponseStatusException
                        // carrying the cause.
                        methodBodyString.append("        } catch (Exception e) {\n")
                                .append("           log.error(\"业务执行错误\",e);\n")
                                .append("           throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, \"业务执行错误\", e);\n")
                                .append("        }\n")
                                .append("    }\n\n");
                    }
                }
            }

            // 接口的包名（包括根包名和子包名）
            String apiPackage = packageName + ".service.api.*";
            // 获取model包名（包括根包名和子包名）
            String modelPackage = packageName + ".model.*";
            String capComponentName = StringUtils.capitalize(componentName);
            // 所要生成的类所在的包名
            packageName = packageName + ".rest";

            // The class name comes from the component name: "order" gives OrderQueryController in
            // repository mode and OrderController otherwise.
            String simpleClassName = capComponentName;
            // 如果是Query类，添加Query标识
            if (isRepository) {
                simpleClassName = simpleClassName + "Query";
            }
            // 添加Controller标识
            simpleClassName = simpleClassName + "Controller";

            // Uses basePackageName, since packageName now ends in .rest.
            String fileName = getControllerSourceFileName(basePackageName, simpleClassName);

            // 1. 拼装Controller内容
            StringBuilder sb = new StringBuilder();
            sb.append("package ").append(packageName).append(";\n")
                    .append("import org.springframework.web.bind.annotation.*;").append("\n")
                    .append("import org.springframework.beans.factory.annotation.Autowired;").append("\n")
                    .append("import com.ai.abc.api.model.*;").append("\n")
                    .append("import org.springframework.http.*;").append("\n")
                    .append("import org.springframework.web.server.ResponseStatusException;").append("\n")
                    .append("import lombok.extern.slf4j.Slf4j;").append("\n")
                    .append("import com.fasterxml.jackson.databind.ObjectMapper;").append("\n")
                    .append("import org.springframework.data.domain.PageRequest;").append("\n")
                    .append("import org.springframework.data.domain.Pageable;").append("\n")
                    .append("import ").append(apiPackage).append(";\n")
                    .append("import ").append(modelPackage).append(";\n");
            // Repository可能包含Pageable对象，需要引入Pageable的包
            if (isRepository) {
                sb.append("import org.springframework.data.domain.Pageable;").append("\n");
            }
            // Added only when some return or parameter type set hasList.
            if (hasList) {
                sb.append("import java.util.List;").append("\n");
            }
            // The class-level @RequestMapping prefixes every endpoint URL with "/" +
            // componentName.
            sb.append("@Slf4j").append("\n")
                    .append("@RestController").append("\n")
                    .append("@RequestMapping(\"/").append(componentName).append("\")").append("\n")
                    .append("public class ").append(simpleClassName).append("{").append("\n");
            // The fields collected per type come first, followed by all endpoint methods.
            sb.append(serviceRefString).append(methodBodyString);
            sb.append("}").append("\n");

            // 2. 输出代码到文件中
            Path filePath = Paths.get(fileName);
            // 如果文件不存在，创建文件目录（此处不包含文件名）
            if (filePath.getParent() != null) {
                Files.createDirectories(filePath.getParent());
            }
            // 写入文件
            // Written as UTF-8 whatever the platform charset, as the messages are not ASCII.
            Files.write(filePath, sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) {
            // Any failure, including a directory or write error, is printed and swallowed, so
            // processing continues without a controller file.
            ex.printStackTrace();
        }
    }

    // 获取Rest Java源码文件名
    public static String getControllerSourceFileName(String basePackageName, String className) {
        // 生成Controller的路径
        String controllerPath = getGeneratedSourceControllerPath(basePackageName);
        StringBuilder fileName = new StringBuilder();
        // 生成Controller文件（绝对路径）
        fileName.append(controllerPath).append(File.separator).append(className).append(".java");
        // 返回生成结果
        return fileName.toString();
    }

    /**
     * 获取Controller的生成路径
     */
    public static String getGeneratedSourceControllerPath(String basePackageName) {
        // Directory for the generated controller: <working
        // dir>/order-rest/target/generated-sources/com/example/order/rest/ for com.example.order.
        // Underscores become hyphens only in the module directory, while the package path keeps
        // them; the result ends with a separator.
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot + 1).replace("_", "-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator).append(componentName).append("-rest").append(File.separator).append("target").append(File.separator).append("generated-sources").append(File.separator).append(basePackageName.replace(".", File.separator)).append(File.separator).append("rest").append(File.separator);
        return fileName.toString();
    }
}
