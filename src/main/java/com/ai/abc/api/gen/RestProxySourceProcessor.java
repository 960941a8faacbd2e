/*
 * Generates Spring REST client code at compile time from classes carrying the AiAbcRestProxySource
 * annotation. process keeps the annotated classes whose qualified name contains ".service.impl".
 * It derives one base package, component name and root entity name from the first of them and
 * passes every kept service, with that shared naming, to RestProxyCreator: once per service, then
 * once with the whole list. Two private methods also build source through the Filer.
 * genRestProxyCode writes a class implementing a service's interface over RestTemplate, and
 * genProxyConfig writes a configuration class with a String baseUrl bean, matching the proxies'
 * @Autowired String field, plus one proxy bean per service.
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
import javax.lang.model.type.TypeMirror;
import javax.tools.JavaFileObject;

/**
 * The compiler offers this processor only this annotation type, and source level 8 is declared as
 * the highest it supports, so newer sources draw a compiler warning.
 */
@SupportedAnnotationTypes("com.ai.abc.api.gen.annotation.AiAbcRestProxySource")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class RestProxySourceProcessor extends AbstractProcessor {

    
    /**
     * 扫描自定义注解标注的类：
     * 1. 由第一个服务实现类的包名推导包名、组件名和根实体名
     * 2. 为每个服务生成Rest代理类，并生成代理配置类
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // In rounds where no supported annotation appears, such as the last round, the set is
        // empty and nothing is generated.
        if (!annotations.isEmpty()) {
            for (TypeElement annotation : annotations) {
                Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(annotation);
                // partitioningBy always fills both the true and false keys, so get(true) returns a
                // possibly empty list rather than null; only class and enum kinds go on.
                Map<Boolean, List<Element>> annotatedClasses =
                        annotatedElements.stream().collect(Collectors.partitioningBy(annotated -> annotated.getKind().isClass()));
                List<Element> classes = annotatedClasses.get(true);
                if (classes.isEmpty()) {
                    continue;
                }

                // Order follows the element set, and the first entry alone decides the shared
                // naming below.
                List<TypeElement> serviceList = new ArrayList<>();
                for(Element element : classes){
                    TypeElement serviceClass = (TypeElement) element;
                    // A class outside ".service.impl" is skipped.
                    if (serviceClass.getQualifiedName().toString().contains(".service.impl")) {
                        serviceList.add(serviceClass);
                    }
                }
                if (serviceList.isEmpty()) {
                    continue;
                }
                // For com.ai.abc.order.service.impl.OrderCommandImpl, the index of ".service.impl"
                // gives packageName com.ai.abc.order.
                String firstServiceClassName = serviceList.get(0).getQualifiedName().toString();
                String packageName = null;
                int lastDot = firstServiceClassName.lastIndexOf(".service.impl");
                if (lastDot > 0) {
                    packageName = firstServiceClassName.substring(0, lastDot);
                }
                // Skips ".service.impl" plus the dot after it, then strips CommandImpl or
                // QueryImpl, so OrderCommandImpl becomes Order.
                String rootEntitySimpleName = firstServiceClassName.substring(lastDot + ".service.impl".length() + 1)
                        .replace("CommandImpl","").replace("QueryImpl","");
                // The last package segment becomes the component name, order in the example.
                lastDot = packageName.lastIndexOf(".") + 1;
                String componentName = packageName.substring(lastDot);
                // Every service reuses the names taken from the first service, even if its own
                // package differs.
                for(TypeElement serviceClass : serviceList){
                    RestProxyCreator.genRestProxyCode(serviceClass, packageName, componentName, rootEntitySimpleName,
                            false);
                }
                RestProxyCreator.genProxyConfig(serviceList, packageName, componentName, false);
            }

        }
        // Returning false leaves the annotation unclaimed, so other processors may still process
        // it.
        return false;
    }

    /**
     * 为服务实现类的公共方法生成对应的Rest代理类源码
     */
    private void genRestProxyCode(TypeElement serviceClass) {
        // Collects the public methods of one service implementation and writes a proxy class with
        // one generated method for each; a class without such methods gets no file.
        String className = serviceClass.getQualifiedName().toString();
        List<ExecutableElement> methods = new ArrayList<>();

        for (Element methodDeclaration : serviceClass.getEnclosedElements()) {
                // ExecutableElement also covers constructors, which carry the name <init> and are
                // excluded here.
                if (methodDeclaration instanceof ExecutableElement && methodDeclaration.getModifiers().contains(Modifier.PUBLIC) && !methodDeclaration.getSimpleName().toString().equals("<init>")) {
                    methods.add((ExecutableElement) methodDeclaration);
                }
        }

        // 生成RestProxy类
        if (!methods.isEmpty()) {
            // Set once any parameter type text of any method contains "List<", and then used only
            // when writing the imports.
            boolean hasList = false;
            String packageName = null;
            String serviceName = null;
            // For com.ai.abc.order.service.impl.OrderCommandImpl this yields serviceName
            // OrderCommand, serviceRefName orderCommand and rootEntitySimpleName Order.
            int lastDot = className.lastIndexOf('.');
            if (lastDot > 0) {
                packageName = className.substring(0, lastDot);
                serviceName = className.substring(lastDot+1);
            }
            serviceName = serviceName.replace("Impl","");
            String serviceRefName = serviceName.substring(0,1).toLowerCase()+serviceName.substring(1);
            String rootEntitySimpleName = serviceName.replace("Command","").replace("Query","");

            // String.replace swaps every "impl", giving com.ai.abc.order.service.api.* in the
            // example.
            String apiPackage = packageName.replace("impl","api.*");

            // Gives com.ai.abc.order.rest.proxy, then model package com.ai.abc.order.model.* and
            // base package com.ai.abc.order, whose last segment order is the component name.
            packageName = packageName.replace("service.impl","rest.proxy");
            String modelPackage = packageName.replace("rest.proxy","model.*");
            int restIdx = packageName.indexOf(".rest");
            String basePackageName = packageName.substring(0,restIdx);

            lastDot = basePackageName.lastIndexOf(".") + 1;
            String componentName = basePackageName.substring(lastDot);
            // Leaves the string literal open, as in baseUrl+"/order/orderCommand; each method
            // appends "/name" and the closing quote.
            String baseUrl = "        String url = baseUrl+"+"\"/"+componentName+"/"+serviceRefName;

            String simpleClassName = serviceName + "RestProxy";
            String qualifiedClassName = packageName + "." + simpleClassName;
            PrintWriter out = null;
            try {
                // The Filer rejects a second request for the same type name in one run; the
                // resulting exception lands in the catch below.
                JavaFileObject sourceFile = processingEnv.getFiler().createSourceFile(qualifiedClassName);
                out = new PrintWriter(sourceFile.openWriter());


                StringBuilder methodStr = new StringBuilder();

                for (ExecutableElement method : methods) {
                    StringBuilder paramMap = new StringBuilder();
                    boolean useCommonRequest = false;

                    String methodName = method.getSimpleName().toString();
                    String url = baseUrl+"/"+methodName+"\"";

                    boolean isDelete = false;
                    boolean isGet = false;

                    // The name prefix picks the HTTP verb: del or delete means DELETE, load,
                    // query, get or find means GET, and anything else is sent as a POST.
                    if(methodName.startsWith("delete") || methodName.startsWith("del")){
                        isDelete = true;
                    }else if (methodName.startsWith("load") || methodName.startsWith("query") ||
                                methodName.startsWith("get") || methodName.startsWith("find")){
                        isGet = true;
                    }
                    // Defaults used when the method has no parameters; otherwise the last
                    // parameter replaces them.
                    String commonRequestParamName = rootEntitySimpleName;
                    String commonRequestParamType = rootEntitySimpleName;
                    String returnType = method.getReturnType().toString();
                    returnType = ParamTypeUtil.getSimpleParamType(returnType);
                    // Tested on the simple type text from ParamTypeUtil, so any CommonResponse
                    // variant selects CommonResponse as the response class.
                    boolean useCommonResponse = returnType.startsWith("CommonResponse");

                    // 生成代码，装配公共参数。
                    String paramString = "";
                    String paramValueString = "";
                    int count = 0;
                    // Builds the declaration list and fills paramMap or the query string;
                    // useCommonRequest, commonRequestParamName and commonRequestParamType end up
                    // describing only the last parameter.
                    for(VariableElement parameter : method.getParameters()){
                        if(count > 0){
                            paramString = paramString+",";
                            paramValueString = paramValueString+",";
                        }
                        String paramType = parameter.asType().toString();
                        if(paramType.contains("List<")){
                            hasList = true;
                        }
                        paramType = ParamTypeUtil.getSimpleParamType(paramType);
                        String paramName = parameter.getSimpleName().toString();
                        paramValueString = paramValueString+paramName;

                        useCommonRequest = paramType.startsWith("CommonRequest<");
                        commonRequestParamName = paramName;
                        commonRequestParamType = paramType;
                        // CommonRequest parameters and all POST parameters become puts into the
                        // generated params map; plain parameters of GET and DELETE go into the URL
                        // instead.
                        if(useCommonRequest || (!isGet && !isDelete) ){
                            paramMap.append("        params.put(")
                                    .append("\"")
                                    .append(paramName)
                                    .append("\",")
                                    .append(paramName)
                                    .append(");\n");
                        }else{
                            // The first query parameter adds ?, later ones add &; getById(Long id)
                            // gives baseUrl+"/order/orderCommand/getById"+"?id="+id.
                            if(!url.contains("?")){
                                url += "+"+"\"?"+paramName+"=\""+"+"+paramName;
                            }else{
                                url += "+"+"\"&"+paramName+"=\""+"+"+paramName;
                            }
                        }
                        paramString = paramString+paramType+" "+paramName;
                        count++;
                    }
                    // Drops a trailing +"/" fragment, should the expression end with one.
                    if(url.endsWith("+\"/\"")){
                        int lastIdx = url.lastIndexOf("+\"/\"");
                        url = url.substring(0,lastIdx);
                    }
                    // Ends the generated url assignment as a statement.
                    url += ";\n";

                    // Copies the declared thrown types into a throws clause, comma separated, so
                    // the proxy keeps the interface's signature.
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
                    // Method header, then the params puts, then the url statement; the puts go
                    // into the single params field of the generated class.
                    methodStr.append("    ").append("\n")
                            .append("    public ").append(returnType).append(" ").append(methodName)
                            .append("(").append(paramString).append(")")
                            .append(exceptionString)
                            .append("{").append("\n")
                            .append(paramMap)
                            .append(url);
                    // GET sends params and the shared headers in an HttpEntity through exchange.
                    if(isGet){
                        methodStr.append("        HttpEntity<Map<String,Object>> entity = new HttpEntity<>(params, headers);\n");
                        // A return type that is not a List is read as CommonResponse when
                        // useCommonResponse holds, otherwise as String.
                        if(returnType.contains("CommonResponse<") || !returnType.contains("List<")){
                            String responseType = useCommonResponse?"CommonResponse":"String";
                            methodStr.append("        ResponseEntity<"+responseType+"> resultEntity =  restTemplate.exchange(url,HttpMethod.GET,entity, "+responseType+".class);\n")
                                    .append("        return resultEntity.getBody();\n");
                        }else{
                            // Takes the text between "List<" and the next ">", so List<OrderDto>
                            // yields OrderDto; the body is read as a raw List of maps and
                            // converted to an ArrayList of the root entity class.
                            int start = returnType.indexOf("List<");
                            int end = returnType.indexOf(">",start);
                            returnType = returnType.substring(start+"List<".length(),end);
                            methodStr.append("        ResponseEntity<List> resultEntity =  restTemplate.exchange(url,HttpMethod.GET,entity, List.class);\n")
                                    .append("        List<Map> mapList = (List<Map>) resultEntity.getBody();\n")
                                    .append("        List<"+returnType+"> list = new ArrayList<>();\n")
                                    .append("        if(null!=mapList && mapList.size()>0){\n")
                                    .append("            list = mapper.convertValue(mapList, TypeFactory.defaultInstance().constructCollectionType(ArrayList.class,"+rootEntitySimpleName+".class));\n")
                                    .append("        }\n")
                                    .append("        return list;\n");
                        }
                        methodStr.append("    }\n");
                    }else{
                        // Any non-GET method is posted as JSON unless it is a delete whose return
                        // type does not start with CommonResponse.
                        if(returnType.startsWith("CommonResponse") || !isDelete){
                            methodStr.append("        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));\n")
                                    .append("        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);\n");
                            // The request body is the last parameter, typed CommonRequest of the
                            // root entity when that parameter was a CommonRequest, else by its own
                            // type.
                            String requestType = useCommonRequest?"CommonRequest<"+rootEntitySimpleName+">":commonRequestParamType;
                            String responseType = useCommonResponse?"CommonResponse":returnType;
                            methodStr.append("        HttpEntity<"+requestType+"> httpRequestEntity = new HttpEntity<>("+commonRequestParamName+",headers);\n");
                            // A void method still posts but reads the reply as String and discards
                            // it.
                            if(!returnType.equals("void")){
                                methodStr.append("        ResponseEntity<"+responseType+"> resp = restTemplate.postForEntity(url,httpRequestEntity,"+responseType+".class);\n")
                                        .append("        return resp.getBody();\n");
                            }else{
                                methodStr.append("        restTemplate.postForEntity(url,httpRequestEntity,String.class);\n");
                            }
                        }else{
                            // Remaining deletes call restTemplate.delete with the url and the
                            // shared params map as URI variables.
                            methodStr.append("        restTemplate.delete(url,params);");
                        }
                        methodStr.append("    }\n");
                    }
                }

                // Package, fixed Spring, Jackson and Lombok imports, then wildcard imports of the
                // service api and model packages derived above.
                StringBuilder sb = new StringBuilder();
                sb.append("package ").append(packageName).append(";\n")
                        .append("import org.springframework.web.client.RestTemplate;").append("\n")
                        .append("import org.springframework.beans.factory.annotation.Autowired;").append("\n")
                        .append("import com.ai.abc.api.model.*;").append("\n")
                        .append("import com.fasterxml.jackson.databind.ObjectMapper;").append("\n")
                        .append("import org.springframework.http.*;").append("\n")
                        .append("import lombok.extern.slf4j.Slf4j;").append("\n")
                        .append("import org.springframework.stereotype.Service;").append("\n")
                        .append("import java.util.*;").append("\n")
                        .append("import org.springframework.http.ResponseEntity;").append("\n")

                        .append("import ").append(apiPackage).append(";\n")
                        .append("import ").append(modelPackage).append(";\n");

                if(hasList){
                    sb.append("import java.util.List;").append("\n");
                }
                // The generated class is a @Service implementing the service interface; baseUrl is
                // injected, while headers, restTemplate and params are created once per instance
                // and shared by every method.
                sb.append("@Slf4j").append("\n")
                        .append("@Service").append("\n")
                        .append("public class ").append(simpleClassName)
                        .append(" implements ").append(serviceName)
                        .append("{\n")
                        .append("    @Autowired").append("\n")
                        .append("    private String baseUrl;").append("\n")
                        .append("    private HttpHeaders headers = new HttpHeaders();").append("\n")
                        .append("    private RestTemplate restTemplate = new RestTemplate();").append("\n")
                        .append("    Map<String, Object> params = new HashMap<>();\n");
                sb.append(methodStr);
                sb.append("}").append("\n");

                out.write(sb.toString());
                out.flush();

            } catch (Exception ex) {
                // Errors are only printed, so compilation goes on with this proxy missing or
                // partly written.
                ex.printStackTrace();
            } finally {
                // The writer is closed in every case, whether or not writing failed.
                if (null != out) {
                    out.close();
                }
            }

        }
    }


    /**
     * 生成Rest配置类，为每个服务注册对应的RestProxy Bean
     */
    private void genProxyConfig(List<TypeElement> serviceList ) {
        // Writes one configuration class for all services; it needs at least one service, since an
        // empty list fails at get(0) and ends in the catch block with nothing written.
        StringBuilder methodBodyString = new StringBuilder();

        PrintWriter out = null;
        try {
            // 为每个服务生成Bean方法
            for(TypeElement serviceClass : serviceList){
                String serviceName = serviceClass.getQualifiedName().toString();
                // The simple name from ParamTypeUtil minus Impl names both the bean type and, with
                // RestProxy appended, the class instantiated.
                serviceName = ParamTypeUtil.getSimpleParamType(serviceName).replace("Impl","");
                String serviceRefName = serviceName.substring(0,1).toLowerCase()+serviceName.substring(1);

                // OrderCommandImpl gives a bean method orderCommand() of type OrderCommand that
                // returns new OrderCommandRestProxy().
                methodBodyString.append("    @Bean").append("\n")
                        .append("    public ").append(serviceName).append(" ").append(serviceRefName).append("(){\n")
                        .append("        return new ").append(serviceName+"RestProxy").append("();\n")
                        .append("    }\n");
            }

            // Package naming comes from the first service only, as in process.
            TypeElement firstServiceClass = serviceList.get(0);
            String firstServiceClassName = firstServiceClass.getQualifiedName().toString();
            String packageName = null;
            int lastDot = firstServiceClassName.lastIndexOf(".service.impl");
            if (lastDot > 0) {
                packageName = firstServiceClassName.substring(0, lastDot);
            }

            // Every bean type is expected in the single wildcard package base.service.api.
            String apiPackage = packageName+".service.api.*";

            lastDot = packageName.lastIndexOf(".") + 1;
            String componentName = packageName.substring(lastDot);
            // Capitalizes the last package segment, so order gives OrderRestConfiguration in
            // com.ai.abc.order.rest.proxy.
            componentName = componentName.substring(0,1).toUpperCase()+componentName.substring(1);
            packageName = packageName+".rest.proxy";

            String simpleClassName = componentName + "RestConfiguration";
            String qualifiedClassName = packageName + "." + simpleClassName;


            JavaFileObject sourceFile = processingEnv.getFiler().createSourceFile(qualifiedClassName);
            out = new PrintWriter(sourceFile.openWriter());

            StringBuilder sb = new StringBuilder();
            // The base URL comes from the property com.ai.component.rest.baseurl and is offered as
            // a String bean, the type the proxies' @Autowired baseUrl field asks for.
            sb.append("package ").append(packageName).append(";\n")
                    .append("import org.springframework.beans.factory.annotation.*;").append("\n")
                    .append("import org.springframework.context.annotation.*;").append("\n")
                    .append("import ").append(apiPackage).append(";\n")
                    .append("@Configuration").append("\n")
                    .append("public class ").append(simpleClassName)
                    .append("{").append("\n")
                    .append("    @Value(\"${com.ai.component.rest.baseurl}\")").append("\n")
                    .append("    private String baseUrl;").append("\n\n")
                    .append("    @Bean").append("\n")
                    .append("    public String getBaseUrl(){\n")
                    .append("        return baseUrl;\n")
                    .append("    }\n")
                    .append(methodBodyString);

            sb.append("}").append("\n");

            out.write(sb.toString());
            out.flush();

        } catch (Exception ex) {
            // As for the proxies, a failure is only printed and compilation continues.
            ex.printStackTrace();
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

}
