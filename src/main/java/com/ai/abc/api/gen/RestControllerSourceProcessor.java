/*
 * Annotation processor that turns classes marked with AiAbcRestSource into a Spring REST
 * controller exposing their public methods. process gathers, per annotation, the annotated classes
 * whose qualified name contains ".service.impl". From the first such class it derives the
 * component package and root entity name, then hands the list to ControllerCreator.
 * genControllerCode builds a controller directly from a service list: it walks each service's
 * public methods, maps each one to an HTTP verb, URL and parameter bindings, collects injected
 * service fields and handler methods in two builders, and writes one controller source through the
 * Filer. Returning false leaves the annotation unclaimed for other processors.
 */
package com.ai.abc.api.gen;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.tools.JavaFileObject;

@SupportedAnnotationTypes("com.ai.abc.api.gen.annotation.AiAbcRestSource")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class RestControllerSourceProcessor extends AbstractProcessor {


    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Rounds in which none of the supported annotations appears pass an empty set, and nothing
        // is generated.
        if (!annotations.isEmpty()) {
            for(TypeElement annotation:annotations){
                Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(annotation);
                // partitioningBy always yields both the true and false keys, so get(true) is never
                // null; isClass is true for classes and enums, so annotated interfaces and members
                // drop out.
                Map<Boolean, List<Element>> annotatedClasses = annotatedElements.stream().collect(Collectors.partitioningBy(element ->
                        element.getKind().isClass()));

                List<Element> classes = annotatedClasses.get(true);
                if(classes.isEmpty()){
                    continue;
                }
                List<TypeElement> serviceList = new ArrayList<>();
                for(Element element:classes){
                    TypeElement serviceClass = (TypeElement)element;
                    // A class outside ".service.impl" is skipped.
                    if(serviceClass.getQualifiedName().toString().contains(".service.impl")){
                        serviceList.add(serviceClass);
                    }
                }
                if(serviceList.isEmpty()){
                    continue;
                }

                // Names come from the first service only:
                // com.x.order.service.impl.OrderCommandImpl gives package com.x.order, root entity
                // Order and component order, and the other services' packages are not consulted.
                String firstServiceClassName = serviceList.get(0).getQualifiedName().toString();
                String packageName = null;
                int lastDot = firstServiceClassName.lastIndexOf(".service.impl");
                if(lastDot > 0){
                    packageName = firstServiceClassName.substring(0,lastDot);
                }

                // Stripping both suffixes lets the Command and Query implementations of one entity
                // yield the same root name.
                String rootEntitySimpleName = firstServiceClassName.substring(lastDot+".service.impl".length()+1)
                        .replace("CommandImpl","").replace("QueryImpl","");
                lastDot = packageName.lastIndexOf(".")+1;
                String componentName = packageName.substring(lastDot);
                ControllerCreator.genControllerCode(serviceList,packageName,componentName,rootEntitySimpleName,false);

            }
        }
        return false;
    }

    /**
     * Both builders are shared across all services so the output holds a single controller;
     * hasList records whether any return or parameter type mentions List, so the java.util.List
     * import is added only when needed.
     */
    private void genControllerCode(List<TypeElement> serviceList){
        StringBuilder serviceRefString = new StringBuilder();
        StringBuilder methodBodyString = new StringBuilder();
        boolean hasList = false;
        PrintWriter out = null;
        try {
            for (TypeElement serviceClass : serviceList) {
                List<ExecutableElement> methods = new ArrayList<>();
                String serviceName = serviceClass.getQualifiedName().toString();

                // Everything up to the last lowercase "service" is the package with its trailing
                // dot: com.x.order.service.impl.OrderQueryImpl gives com.x.order. and model
                // package com.x.order.model.
                int lastDot = serviceName.lastIndexOf("service");
                String packageName = serviceName.substring(0,lastDot);
                String modelPackage = packageName+"model.";

                // OrderQueryImpl becomes field type OrderQuery, field name orderQuery and root
                // entity Order; the field type is resolved through the service.api wildcard import
                // written later.
                serviceName = ParamTypeUtil.getSimpleParamType(serviceName).replace("Impl","");
                String serviceRefName = serviceName.substring(0,1).toLowerCase()+serviceName.substring(1);
                String rootEntitySimpleName = serviceName.replace("Command","").replace("Query","");
                String rootEntityName = modelPackage+rootEntitySimpleName;

                serviceRefString.append("    @Autowired").append("\n")
                        .append("    private ").append(serviceName).append(" ").append(serviceRefName).append(";\n");
                for (Element methodDeclaration : serviceClass.getEnclosedElements()) {
                    // Only public methods are exposed; constructors are recognised by the name
                    // <init> and left out.
                    if (methodDeclaration instanceof ExecutableElement
                            && methodDeclaration.getModifiers().contains(Modifier.PUBLIC) && !methodDeclaration.getSimpleName().toString().equals("<init>")) {
                        methods.add((ExecutableElement)methodDeclaration);
                    }
                }

                if(!methods.isEmpty()){
                    for(ExecutableElement method:methods){
                        String methodName = method.getSimpleName().toString();
                        // The verb comes from the method name prefix: load, query, get and find
                        // give GET, delete and del give DELETE, and any other name gives POST.
                        String type = "Post";
                        if(methodName.startsWith("load") || methodName.startsWith("query")
                                || methodName.startsWith("get") || methodName.startsWith("find")){
                            type = "Get";
                        } else if(methodName.startsWith("delete") || methodName.startsWith("del")){
                            type = "Delete";
                        }
                        // Each handler URL is /<serviceRefName>/<methodName>, e.g.
                        // /orderQuery/getOrder, with GET or DELETE path parameters appended below.
                        String url = "/"+serviceRefName+"/"+methodName;

                        String returnType = method.getReturnType().toString();
                        if(returnType.contains("List<")){
                            hasList = true;
                        }
                        // java.util.List<com.x.order.model.Order> simplifies to List<Order>; a
                        // void method is emitted as void and any other return type is wrapped in
                        // ResponseEntity.
                        returnType = ParamTypeUtil.getSimpleParamType(returnType);

                        String extReturnType = "";
                        if(returnType.equals("void")){
                            extReturnType = "void ";
                        }else{
                            extReturnType = "ResponseEntity<"+returnType+"> ";
                        }
                        String paramString = "";
                        String paramValueString = "";
                        int count = 0;
                        // Parameters are joined by commas, in declaration order, both in the
                        // handler signature and in the forwarded service call.
                        for (VariableElement parameter : method.getParameters()) {
                            if(count>0){
                                paramString = paramString+",";
                                paramValueString = paramValueString+",";
                            }
                            String paramType = parameter.asType().toString();
                            if(paramType.contains("List<")){
                                hasList = true;
                            }
                            paramType = ParamTypeUtil.getSimpleParamType(paramType);
                            String paramName = parameter.getSimpleName().toString();
                            paramValueString += paramName;

                            boolean isCommonRequestParam = paramType.startsWith("CommonRequest<");
                            // CommonRequest parameters are always bound from the body. Under POST,
                            // a parameter whose simple type equals the root entity is the body and
                            // any other becomes a request parameter. Under GET or DELETE each one
                            // becomes a path variable, so getOrder(Long id) maps to
                            // @GetMapping(value="/orderQuery/getOrder/{id}").
                            if(isCommonRequestParam || (!type.equals("Delete") && !type.equals("Get"))){
                                if( (paramType.equals(rootEntitySimpleName)) || isCommonRequestParam ){
                                    paramString += "@RequestBody ";
                                }else{
                                    paramString += "@RequestParam ";
                                }

                            }else{
                                paramString += "@PathVariable(value = \""+paramName+"\") ";
                                url += "/{"+paramName+"}";
                            }
                            paramString += paramType + " " + paramName;
                            count++;
                        }
                        String mappingAnno = "";
                        if(type.equalsIgnoreCase("Post")){
                            mappingAnno = "@PostMapping(value=\""+url+"\")";
                        }else if(type.equalsIgnoreCase("Get")){
                            mappingAnno = "@GetMapping(value=\""+url+"\")";
                        }else{
                            mappingAnno = "@DeleteMapping(value=\""+url+"\")";
                        }
                        methodBodyString.append("    ").append(mappingAnno).append("\n")
                                .append("    ").append("public ").append(extReturnType).append(" ")
                                .append(methodName).append("(").append(paramString).append(")").append("{").append("\n");
                        methodBodyString.append("        try {\n");
                        if(!returnType.equals("void")){
                            methodBodyString.append("           "+returnType + " returnValue = ");
                        }
                        methodBodyString.append(" "+serviceRefName+"."+method.getSimpleName().toString()
                                +"("+paramValueString+");\n");
                        if(!returnType.equals("void")){
                            // For a CommonResponse result, isSuccess chooses between a 200 reply
                            // and the same body sent with status 500.
                            if(returnType.contains("CommonResponse")){
                                methodBodyString.append("            if(returnValue.isSuccess()){\n")
                                        .append("                return ResponseEntity.ok(returnValue);\n")
                                        .append("            }else{\n")
                                        .append("                ResponseEntity resp = new ResponseEntity(returnValue,HttpStatus.INTERNAL_SERVER_ERROR);\n")
                                        .append("                return resp;\n")
                                        .append("            }\n");
                            }
                        }

                        // Any exception from the service call is logged and rethrown as a
                        // ResponseStatusException with status 500.
                        methodBodyString.append("        } catch (Exception e) {\n")
                                .append("           log.error(\"业务执行错误\",e);\n")
                                .append("           throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, \"业务执行错误\", e);\n")
                                .append("        }\n");
                        methodBodyString.append("    }\n\n");
                    }

                }
            }

            // Package and component come from the first service as in process, so serviceList must
            // be non-empty; com.x.order gives class com.x.order.rest.OrderController importing
            // com.x.order.service.api.* and com.x.order.model.*.
            TypeElement firstServiceClass = serviceList.get(0);
            String firstServiceClassName = firstServiceClass.getQualifiedName().toString();
            String packageName = null;
            int lastDot = firstServiceClassName.lastIndexOf(".service.impl");
            if(lastDot > 0){
                packageName = firstServiceClassName.substring(0,lastDot);
            }
            String apiPackage = packageName+".service.api.*";
            String modelPackage = packageName+".model.*";

            lastDot = packageName.lastIndexOf(".")+1;
            String componentName = packageName.substring(lastDot);
            String capComponentName = componentName.substring(0,1).toUpperCase()+componentName.substring(1);
            packageName = packageName+".rest";
            String simpleClassName = capComponentName+"Controller";
            String qualifiedClassName = packageName+"."+simpleClassName;
            // A source created through the Filer is handed to the compiler, so the controller is
            // compiled in a later processing round.
            JavaFileObject sourceFile = processingEnv.getFiler().createSourceFile(qualifiedClassName);
            out = new PrintWriter(sourceFile.openWriter());
            StringBuilder sb = new StringBuilder();
            sb.append("package ").append(packageName).append(";\n")
                    .append("import org.springframework.web.bind.annotation.*;").append("\n")
                    .append("import org.springframework.beans.factory.annotation.Autowired;").append("\n")
                    .append("import com.ai.abc.api.model.*;").append("\n")
                    .append("import org.springframework.http.*;").append("\n")
                    .append("import org.springframework.web.server.ResponseStatusException;").append("\n")
                    .append("import lombok.extern.slf4j.Slf4j;").append("\n")
                    .append("import ").append(apiPackage).append(";\n")
                    .append("import ").append(modelPackage).append(";\n");
            if(hasList){
                sb.append("import java.util.List;").append("\n");
            }
            sb.append("@Slf4j").append("\n")
                    .append("@RestController(\"/").append(componentName).append("\")").append("\n")
                    .append("public class ").append(simpleClassName)
                    .append("{").append("\n")
                    .append(serviceRefString)
                    .append(methodBodyString);
            sb.append("}").append("\n");
            out.write(sb.toString());
            out.flush();

        } catch (Exception ex) {
            // A failure is printed rather than rethrown, so compilation goes on without the
            // controller, and finally closes the writer if it was opened.
            ex.printStackTrace();
        } finally {
            if(null != out){
                out.close();
            }
        }
    }

}
