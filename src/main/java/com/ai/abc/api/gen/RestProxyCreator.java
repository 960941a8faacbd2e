/*
 * Generates Java source for REST client proxies from annotation-processing elements.
 * genRestProxyCode turns one service or repository type into a Spring @Service class that
 * implements the same interface and forwards each selected public method over HTTP with
 * RestTemplate. genProxyConfig writes a @Configuration class that exposes the component base URL
 * and one bean per proxy. Both derive the interface name the same way, replacing "Repository" with
 * "Query" or dropping "Impl", so the bean methods construct the classes genRestProxyCode writes.
 * Both write under the directory from getGeneratedSourceRestProxyPath, overwrite existing files,
 * and print exceptions rather than throw them.
 */
package com.ai.abc.api.gen;

import java.io.File;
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
import javax.lang.model.type.TypeMirror;

import org.springframework.data.jpa.repository.Query;
import org.springframework.util.StringUtils;

/**
 * Holds only static generators; no state is kept between calls, and output paths depend on the
 * process working directory.
 */
public class RestProxyCreator {
    /**
     * Builds the method bodies in one StringBuilder and the whole file in another, and writes only
     * when at least one method qualifies; with none, nothing is written and an earlier file stays.
     * packageName is reassigned to the proxy package, so basePackageName keeps the caller's value
     * for the output path.
     */
    public static void genRestProxyCode(TypeElement serviceClass, String packageName, String componentName,
            String rootEntitySimpleName, boolean isRepository) {
        String basePackageName = packageName;
        String serviceFullName = serviceClass.getQualifiedName().toString();
        int lastDot = serviceFullName.lastIndexOf(".");
        String serviceName = serviceFullName.substring(lastDot + 1);
        boolean isGet = false;
        // isGet marks read-only calls: every repository, and any service whose name ends in Query
        // once "Impl" is removed. For example, OrderQueryImpl becomes OrderQuery and
        // OrderRepository becomes OrderQuery.
        if (isRepository) {
            isGet = true;
            serviceName = serviceName.replace("Repository", "Query");
        } else {
            serviceName = serviceName.replace("Impl", "");
            if (serviceName.endsWith("Query")) {
                isGet = true;
            }
        }
        
        // Used as a URL path segment here and as the bean method name in genProxyConfig, e.g.
        // OrderQuery gives orderQuery.
        String serviceRefName = StringUtils.uncapitalize(serviceName);
        
        // collect public methods, excluding constructors, and of a repository only its @Query ones
        List<ExecutableElement> methods = new ArrayList<>();
        for (Element methodDeclaration : serviceClass.getEnclosedElements()) {
            // Static and default methods also pass, since only the PUBLIC modifier is checked.
            if (methodDeclaration instanceof ExecutableElement
                    && methodDeclaration.getModifiers().contains(Modifier.PUBLIC)
                    && (!isRepository || methodDeclaration.getAnnotation(Query.class) != null)
                    && !methodDeclaration.getSimpleName().toString().equals("<init>")) {
                methods.add((ExecutableElement) methodDeclaration);
            }
        }

        if (!methods.isEmpty()) {
            // Set by a List< parameter of any method, and adds one java.util.List import for the
            // whole file.
            boolean hasList = false;
            
            String apiPackage = packageName + ".service.api.*";
            String modelPackage = packageName + ".model.*";
            // This is source text, not a URL: for component order and service orderQuery it reads
            // String url = orderBaseUrl+"/order/orderQuery, with the literal left open so each
            // method can add its own name.
            String baseUrl = "        String url = "+componentName+"BaseUrl"+"+\"/"+componentName+"/"+serviceRefName;
            String simpleClassName = serviceName + "RestProxy";
            packageName = packageName + ".rest.proxy";
            try {
                StringBuilder methodStr = new StringBuilder();
                for (ExecutableElement method : methods) {
                    boolean useCommonRequest = false;
                    String methodName = method.getSimpleName().toString();
                    // Closes the literal after the method name, e.g.
                    // ...+"/order/orderQuery/findById"; parameters are then appended as further
                    // concatenations.
                    String url = baseUrl + "/" + methodName + "\"";
                    boolean isDelete = false;
                    // Any name starting with del counts as a delete, which also takes in every
                    // delete prefix.
                    if(methodName.startsWith("delete")||methodName.startsWith("del")){
                    	isDelete = true;
                    }

                    // A method with no parameters sends no body.
                    String commonRequestParamName = "null";
                    String commonRequestParamType = "Object";
                    String returnType = method.getReturnType().toString();
                    // handle return type
                    returnType = ParamTypeUtil.getSimpleParamType(returnType);
                    
                    // The body is read as the declared type, or as the raw CommonResponse class,
                    // since a generic class literal cannot be written.
                    boolean useCommonResponse = returnType.startsWith("CommonResponse");
                    String responseType = useCommonResponse?"CommonResponse":returnType;

                    String paramString = "";
                    int count = 0;
                    // count only places the commas of the generated signature; the same paramType
                    // and paramName feed both the signature and the URL.
                    for (VariableElement parameter : method.getParameters()) {
                        String paramType = parameter.asType().toString();
                        if (paramType.contains("List<")) {
                            hasList = true;
                        }
                        String paramName = parameter.getSimpleName().toString();
                        
                        // A Pageable parameter is renamed commonRequest and retyped as
                        // CommonRequest in the proxy signature, so it is handled by the
                        // CommonRequest logic below instead of being put on the URL.
                        if (paramType.equals("org.springframework.data.domain.Pageable")) {
                            paramType = "com.ai.abc.api.model.CommonRequest";
                            paramName = "commonRequest";
                        }
                        // handle param type
                        paramType = ParamTypeUtil.getSimpleParamType(paramType);
                        // A CommonRequest parameter, wherever it stands, is the one sent;
                        // without one, the name and type end up as the last parameter's.
                        boolean isCommonRequestParam = paramType.startsWith("CommonRequest");
                        // For parameters (String type, CommonRequest req, Long id) the first pass
                        // records type, the second records req and sets useCommonRequest, and the
                        // third is skipped, so req is the one sent.
                        if (isCommonRequestParam || !useCommonRequest) {
                            useCommonRequest = isCommonRequestParam;
                            commonRequestParamName = paramName;
                            commonRequestParamType = paramType;
                        }

                        if (count > 0) {
                            paramString = paramString + ",";
                        }
                        // As the controller maps them: a DELETE passes scalar parameters as path
                        // segments, e.g. url+"/"+id; a GET, and a POST for all but the root
                        // entity, as query string: the first as "?a=" and later ones as "&b=",
                        // e.g. url+"?id="+id+"&type="+type.
                        if (!isCommonRequestParam && (isGet || isDelete || !paramType.equals(rootEntitySimpleName))) {
                            // A delete in a Query service or a repository has isGet set, so it
                            // still takes the query-string form rather than path segments.
                            if (isDelete && !isGet) {
                                url = url + "+\"/\"+" + paramName;
                            } else if (!url.contains("?")) {
                                url = url + "+\"?" + paramName + "=\"+" + paramName;
                            } else {
                                url = url + "+\"&" + paramName + "=\"+" + paramName;
                            }
                        }
                        paramString = paramString + paramType + " " + paramName;

                        count++;
                    }
                    // Drops a trailing +"/" if the expression ends with one, then ends the
                    // statement with a semicolon and newline.
                    if (url.endsWith("+\"/\"")) {
                        int lastIdx = url.lastIndexOf("+\"/\"");
                        url = url.substring(0, lastIdx);
                    }
                    url = url + ";\n";
                    // process Exception list
                    StringBuilder exceptionString = new StringBuilder();
                    // Declared thrown types are copied into the proxy signature through
                    // TypeMirror.toString(), joined as throws A,B.
                    List<? extends TypeMirror> exceptions = method.getThrownTypes();
                    if (!exceptions.isEmpty()) {
                        exceptionString.append(" throws ");
                    }
                    int eCount = 0;
                    for (TypeMirror ex : exceptions) {
                        if (eCount > 0) {
                            exceptionString.append(",");
                        }
                        exceptionString.append(ex.toString());
                        eCount++;
                    }
                    // For a repository the return type is rebuilt from the method name, e.g.
                    // orderSummary gives List<OrderSummary>, after responseType was already taken.
                    // Reassigning rootEntitySimpleName does not change later URLs, because isGet
                    // is true for repositories and short-circuits the root-entity test.
                    if(isRepository) {
                    	rootEntitySimpleName = StringUtils.capitalize(methodName);
                    	returnType = "List<" + rootEntitySimpleName + ">";
                    }
                    // Emits the signature, the url statement and the JSON content-type and accept
                    // headers; the closing brace is appended in the branches below.
                    methodStr.append("    ").append("\n").append("    public ").append(returnType)
                            .append(" ").append(methodName).append("(").append(paramString).append(")")
                            .append(exceptionString).append("{").append("\n")
                            .append(url)
                            .append("        HttpHeaders headers = new HttpHeaders();\n")
                            .append("        ").append("headers.setContentType(MediaType.APPLICATION_JSON);")
                            .append("\n")
                            .append("        ").append("headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));")
                            .append("\n") ;
                    // The request is serialized with the proxy's ObjectMapper into a commonRequest
                    // header; except in the delete branch that sends headers alone, it is also the
                    // body.
                    if(useCommonRequest) {
                        methodStr.append("        try {\n")
                                .append("            headers.add(\"commonRequest\",mapper.writeValueAsString(").append(commonRequestParamName).append("));")
                                    .append("\n") ;
                        methodStr.append("        } catch (JsonProcessingException e) {\n")
                                .append("            throw new IllegalArgumentException(e);\n")
                                .append("        }\n");
                    }
                    // Read-only calls use exchange: POST when a CommonRequest body is present, GET
                    // with the headers alone otherwise.
                    if (isGet) {
                        if(useCommonRequest) {
                            methodStr.append("        HttpEntity<CommonRequest> entity = new HttpEntity<>("+commonRequestParamName+", headers);\n");
                        } else {
                            methodStr.append("        HttpEntity entity = new HttpEntity<>(headers);\n");
                        }
                        // Plain lists are read through ParameterizedTypeReference so the element
                        // type is kept; the element is the text between List< and the next >, e.g.
                        // List<Order> gives Order. returnType is overwritten here, but after that
                        // it is used only in this branch.
                        if (!returnType.contains("CommonResponse<") && returnType.contains("List<")) {
                            int start = returnType.indexOf("List<");
                            int end = returnType.indexOf(">", start);
                            returnType = returnType.substring(start + "List<".length(), end);
                            methodStr.append("        ResponseEntity<List<").append(returnType).append(">> resultEntity =  restTemplate.exchange(url,HttpMethod.").append(useCommonRequest?"POST":"GET").append(",entity, new ParameterizedTypeReference<List<")
                                    .append(returnType).append(">>(){});\n").append(
                                    "        List<" + returnType + "> list = resultEntity.getBody();\n");
                            methodStr.append("        return list;\n");
                        } else {
                            methodStr.append("        ResponseEntity<"+responseType+"> resultEntity =  restTemplate.exchange(url,HttpMethod.").append(useCommonRequest?"POST":"GET").append(",entity, "+responseType+".class);\n");
                            methodStr.append("        return resultEntity.getBody();\n");
                        }
                        methodStr.append("    }\n");
                    } else {
                    	// Deletes without a CommonResponse send the headers alone and return the
                    	// body unless void; the shared params map is passed as URI variables.
                    	if(!returnType.startsWith("CommonResponse") && isDelete) {
                    		// E.g. a void deleteOrder(Long id) emits
                    		// exchange(url,HttpMethod.DELETE,...,Void.class,params), with id
                    		// already in the path as ...deleteOrder"+"/"+id.
                    		if (returnType.equals("void")) {
                    			methodStr.append("        restTemplate.exchange(url,HttpMethod.DELETE,new HttpEntity<>(headers),Void.class,params);\n");
                    		} else {
                    			methodStr.append("        return restTemplate.exchange(url,HttpMethod.DELETE,new HttpEntity<>(headers),"+returnType+".class,params).getBody();\n");
                    		}
                    	}
                    	else {
                    		// These override the JSON headers set above with the UTF-8 variants,
                    		// only for POST calls.
                    		methodStr.append("        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));\n").append(
                                  "        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);\n");
                    		
                    		// Same value as before the parameter loop, since returnType only
                    		// changes for repositories, and they never reach this branch.
                    		responseType = useCommonResponse?"CommonResponse":returnType ;
                    		// Non-read calls POST the CommonRequest, else the last parameter, as the
                    		// JSON body.
                    		methodStr.append("        HttpEntity<"+commonRequestParamType+"> httpRequestEntity = new HttpEntity<>("
                    				+commonRequestParamName+",headers);\n");
                            // A void method still posts, reading the body as String and discarding
                            // it. With no parameters the entity is HttpEntity<Object> holding a
                            // null body and the headers.
                            if (!returnType.equals("void")) {
                                methodStr.append(
                                      "        ResponseEntity<"+responseType+"> resp = restTemplate.postForEntity(url,httpRequestEntity,"+responseType+".class);\n")
                                        .append("        return resp.getBody();\n");
                            } else {
                                methodStr.append(
                                      "        restTemplate.postForEntity(url,httpRequestEntity,String.class);\n");
                            }
                    	}

                        methodStr.append("    }\n");
                    }
                }
                // Assembles the full proxy source; RestTemplate, params and mapper are instance
                // fields shared by every call on the bean, each call builds its own headers.
                StringBuilder sb = new StringBuilder();

                sb.append("package ").append(packageName).append(";\n").append(
                        "import org.springframework.web.client.RestTemplate;").append("\n").append(
                        "import org.springframework.beans.factory.annotation.Autowired;").append("\n").append(
                        "import org.springframework.core.ParameterizedTypeReference;").append("\n")
                        .append("import com.ai.abc.api.model.*;").append("\n")
                        .append("import com.fasterxml.jackson.core.JsonProcessingException;").append("\n")
                        .append("import com.fasterxml.jackson.databind.ObjectMapper;").append("\n")
                        .append("import com.fasterxml.jackson.databind.type.TypeFactory;").append("\n")
                        .append("import org.springframework.http.*;").append("\n")
                        .append("import lombok.extern.slf4j.Slf4j;").append("\n") 
                        .append("import org.springframework.stereotype.Service;").append("\n")
                        .append("import java.util.*;").append("\n").append(
                        "import org.springframework.http.ResponseEntity;").append("\n").append(
                        "import ").append(apiPackage).append(";\n").append("import ").append(modelPackage).append(
                        ";\n");

                if (isRepository) {
                    sb.append("import org.springframework.data.domain.Pageable;").append("\n");
                }
                if (hasList) {
                    sb.append("import java.util.List;").append("\n");
                }

                // The @Autowired base URL field can be filled by the String bean
                // get<Component>BaseUrl that genProxyConfig emits.
                sb.append("@Slf4j").append("\n")
                .append("@Service").append("\n")
                .append("public class ").append(simpleClassName)
                        .append(" implements ").append(serviceName).append("{\n")
                        .append("    @Autowired").append("\n")
                        .append("    private String ").append(componentName).append("BaseUrl").append(";\n")
                        .append("    private RestTemplate restTemplate = new RestTemplate();").append("\n")
                        .append("    Map<String, Object> params = new HashMap<>();\n")
                        .append("    ObjectMapper mapper = new ObjectMapper();\n")
                        .append(methodStr);
                sb.append("}").append("\n");
                String fileName = getRestProxySourceFileName(basePackageName, simpleClassName);
                Path filePath = Paths.get(fileName);
                if(filePath.getParent() != null) {
                    Files.createDirectories(filePath.getParent());
                }
                // CREATE with TRUNCATE_EXISTING replaces earlier output; getBytes uses the
                // platform default charset.
                Files.write(filePath, sb.toString().getBytes(), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            } catch (Exception ex) {
                // Any failure, including a directory that cannot be created, is printed and
                // swallowed, so callers see no error.
                ex.printStackTrace();
            }
        }
    }
    
    public static void genProxyConfig(List<TypeElement> serviceList, String packageName,String componentName,boolean isRepository) {
        StringBuilder  methodBodyString = new StringBuilder();
        String basePackageName = packageName;
        try {
            for(TypeElement serviceClass:serviceList) {
                String serviceFullName = serviceClass.getQualifiedName().toString();
                int lastDot = serviceFullName.lastIndexOf(".");
                String serviceName = serviceFullName.substring(lastDot + 1);
                // Same name mapping as genRestProxyCode, e.g. OrderServiceImpl gives bean method
                // orderService returning new OrderServiceRestProxy().
                if (isRepository) {
                    serviceName = serviceName.replace("Repository", "Query");
                } else {
                    serviceName = serviceName.replace("Impl", "");
                }
                String serviceRefName = StringUtils.uncapitalize(serviceName);
                methodBodyString.append("    @Bean").append("\n")
                .append("    public ").append(serviceName).append(" ").append(serviceRefName).append("(){\n")
                .append("        return new ").append(serviceName+"RestProxy").append("();\n    }\n");
            }
            TypeElement firstServiceClass = serviceList.get(0);
            String firstServiceClassName = firstServiceClass.getQualifiedName().toString();
            // The package comes from the first service's qualified name when it contains
            // .service.impl, e.g. com.ai.order.service.impl.OrderServiceImpl gives com.ai.order;
            // otherwise the argument is kept. The file path still uses basePackageName, so the
            // declared package and the directory can differ.
            int lastDot = firstServiceClassName.lastIndexOf(".service.impl");
            if( lastDot > 0) {
                packageName = firstServiceClassName.substring(0,lastDot);
            }
            
            String apiPackage = packageName + ".service.api.*";
            String capComponentName = StringUtils.capitalize(componentName);
            packageName = packageName + ".rest.proxy";
            // Component order gives OrderRestConfiguration, or OrderQueryRestConfiguration for
            // repositories, so the two configurations of one component get separate files.
            String simpleClassName = capComponentName;
            if(isRepository) {
                simpleClassName = simpleClassName +  "Query";
            }
            simpleClassName = simpleClassName + "RestConfiguration";
            String fileName = getRestProxyConfigSourceFileName(basePackageName,simpleClassName);
            
            StringBuilder sb = new StringBuilder();
            
            // The base URL is read from property com.ai.component.rest.baseurl.<component> and
            // exposed through get<Component>BaseUrl as a String bean.
            sb.append("package ").append(packageName).append(";\n")
            .append("import org.springframework.beans.factory.annotation.*;").append("\n")
            .append("import org.springframework.context.annotation.*;").append("\n")
            .append("import ").append(apiPackage).append(";\n")
            .append("@Configuration").append("\n")
            .append("public class ").append(simpleClassName).append("{").append("\n")
            .append("    @Value(\"${com.ai.component.rest.baseurl.").append(componentName).append("}\")").append("\n")
            .append("    private String ").append(componentName).append("BaseUrl;").append("\n\n")
            .append("    @Bean").append("\n")
            .append("    public String get").append(capComponentName).append("BaseUrl(){\n")
            .append("        return ").append(componentName).append("BaseUrl;\n    }\n")
            .append(methodBodyString);
            sb.append("}").append("\n");
            
            Path filePath = Paths.get(fileName);
            if(filePath.getParent() != null) {
                Files.createDirectories(filePath.getParent());
            }
            Files.write(filePath,sb.toString().getBytes(),StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Places the proxy class file in the directory from getGeneratedSourceRestProxyPath.
     */
    public static String getRestProxySourceFileName(String basePackageName,String className) {
        String restProxyPath = getGeneratedSourceRestProxyPath(basePackageName);
        StringBuilder fileName = new StringBuilder();
        fileName.append(restProxyPath).append(File.separator).append(className).append(".java");
        return fileName.toString();
    }
    
    /**
     * Returns "<cwd>/<component>-rest-proxy/target/generated-sources/<package as dirs>/rest/proxy/"
     * (component being the last package segment, "_" as "-"), with a trailing
     * separator, so callers produce a doubled separator that paths tolerate. For base
     * "com.ai.my_comp" the module directory is "my-comp-rest-proxy".
     */
    public static String getGeneratedSourceRestProxyPath(String basePackageName) {
        // Resolved against the process working directory, so where files land depends on where the
        // build is launched.
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        // With no dot, lastIndexOf gives -1 and the whole name is used.
        String componentName = basePackageName.substring(lastDot+1).replace("_", "-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator).append(componentName).append("-rest-proxy")
        .append(File.separator).append("target").append(File.separator).append("generated-sources")
        .append(File.separator).append(basePackageName.replace(".", File.separator)).append(File.separator)
        .append("rest").append(File.separator).append("proxy").append(File.separator);
        return fileName.toString();
    }
    
    /**
     * Built exactly as getRestProxySourceFileName, so the configuration and the proxies share one
     * directory.
     */
    public static  String getRestProxyConfigSourceFileName(String basePackageName,String className) {
        String restProxyPath = getGeneratedSourceRestProxyPath(basePackageName);
        StringBuilder fileName = new StringBuilder();
        fileName.append(restProxyPath).append(File.separator).append(className).append(".java");
        return fileName.toString();
    }
}
