/*
 * Turns one Spring Data repository type, seen during annotation processing, into a query
 * interface. Each @Query method becomes a method that returns a List of a model type named after
 * it, and Pageable parameters are swapped for CommonRequest. The package and names come from the
 * repository's qualified name, so com.example.order.service.repository.OrderRepository yields
 * interface OrderQuery in com.example.order.service.api. The source is written under the
 * order-service-api module's target/generated-sources and then compiled into its target/classes.
 * The compile runs against ModelCreator's compiled model path plus two artifacts that Maven
 * resolves from that module's pom, and every path is built from the working directory.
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
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

import org.springframework.data.jpa.repository.Query;
import org.springframework.util.StringUtils;

/**
 * 生成Repository的访问接口
 */
public class ApiCreator {

    /**
     * 生成Query的接口
     */
    public static void generateServiceInterface(TypeElement repository) {

        String repositoryName = repository.getQualifiedName().toString();
        // 根包名
        int lastDot = repositoryName.lastIndexOf(".");
        // Removing ".service.repository" leaves the module's base package, for example
        // com.example.order. The path helpers and the model import all key off this value.
        String basePackageName = repositoryName.substring(0, lastDot).replace(".service.repository", "");
        // 接口包名
        String packageName = basePackageName + ".service.api";
        // repository最后名字
        String repositorySimpleName = repositoryName.substring(lastDot + 1);
        // 接口名
        String apiClassName = repositorySimpleName.replace("Repository", "Query");
        // 源码文件名
        String fileName = getApiSourceFileName(basePackageName, apiClassName);

        // 1. 拼装接口内容
        StringBuilder interfaceString = new StringBuilder();
        interfaceString.append("package ").append(packageName).append(";\n");
        // The generated return types resolve through this wildcard import of the base package's
        // model package.
        interfaceString.append("import ").append(basePackageName).append(".model.*;").append("\n");
        interfaceString.append("import java.util.List;").append("\n");
        interfaceString.append("public interface ").append(apiClassName).append(" {").append("\n");

        // 2. 生成方法
        for (Element methodDeclaration : repository.getEnclosedElements()) {
            // Only @Query methods become interface members, as only they get a model; fields,
            // nested types and other methods of the repository are skipped.
            if (!(methodDeclaration instanceof ExecutableElement) || methodDeclaration.getAnnotation(Query.class) == null) {
                continue;
            }
            ExecutableElement method = (ExecutableElement) methodDeclaration;
            // The method name also names the result type: findOrders is declared as
            // List<FindOrders> findOrders(...), and the element type is expected to come from the
            // model import.
            String methodName = method.getSimpleName().toString();

            // Constructors show up as executable elements named "<init>"; they never become
            // interface methods.
            if (methodName.equals("<init>")) {
                continue;
            }
            // 处理抛出异常
            StringBuilder exceptionString = new StringBuilder();
            List<? extends TypeMirror> exceptions = method.getThrownTypes();
            // The throws clause keeps the declared types fully qualified, as TypeMirror.toString
            // gives them, for example " throws java.io.IOException,java.sql.SQLException". With no
            // declared exceptions the clause stays empty.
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
            // 返回类型
            interfaceString.append("    List<").append(StringUtils.capitalize(methodName)).append("> ")
                    .append(methodName);
            // 处理参数（只保留类型和名字，去掉@Param注解）
            List<? extends VariableElement> parameters = method.getParameters();
            if ((null != parameters) && !parameters.isEmpty()) {
                interfaceString.append("(");
                int count = 0;
                String paramString = "";
                for (VariableElement parameter : parameters) {
                    if (count > 0) {
                        paramString = paramString + ",";
                    }
                    String paramType = parameter.asType().toString();
                    String paramName = parameter.getSimpleName().toString();
                    // A Pageable parameter is declared as CommonRequest named commonRequest, the
                    // same swap ControllerCreator makes, so the controller's call matches this
                    // signature. Every other parameter keeps its full type and name, and its
                    // annotations are dropped.
                    if(paramType.equals("org.springframework.data.domain.Pageable")){
                        paramType = "com.ai.abc.api.model.CommonRequest";
                        paramName = "commonRequest";
                    }
                    paramString = paramString + paramType + " " +  paramName;
                    count++;
                }
                interfaceString.append(paramString).append(")");
            } else {
                // A method without parameters gets an empty parameter list, for example
                // List<FindAll> findAll();
                interfaceString.append("()");
            }
            interfaceString.append(exceptionString).append(";\n");
        }

        // 3. 结束接口
        interfaceString.append("}").append("\n");
        // 4. 输出代码到文件中
        Path filePath = Paths.get(fileName);
        // Any failure from here on, whether writing, resolving dependencies through Maven or
        // compiling, is printed and swallowed, so the processor goes on with the next repository.
        try {
            // 如果文件不存在，创建文件目录（此处不包含文件名）
            if (filePath.getParent() != null) {
                // createDirectories makes the whole directory chain and does nothing for
                // directories that already exist. The following write uses CREATE with
                // TRUNCATE_EXISTING, so an interface left by an earlier run is overwritten rather
                // than appended to.
                Files.createDirectories(filePath.getParent());
            }
            // 写入文件
            Files.write(filePath, interfaceString.toString().getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // 这里从本地仓库查询依赖
            List<String> dependencies = new ArrayList<>();
            // The compiled model classes go on the classpath because the interface refers to the
            // model types.
            dependencies.add(ModelCreator.getCompileModelPath(basePackageName));
            // 需要从本地仓库的依赖中查找的部分
            List<String> artifactNames = new ArrayList<>();
            // Artifacts are named groupId:artifactId. CompileFile turns each into a path fragment
            // and picks the matching entry from the module's Maven classpath, so an artifact the
            // pom does not bring in is simply left out.
            artifactNames.add("org.springframework.data:spring-data-commons");
            artifactNames.add("com.ai.abc:api-common");
            List<String> dep = CompileFile.findDependencyFromLocalRepository(getPomFileName(basePackageName),artifactNames);
            if(null != dep && !dep.isEmpty()){
                dependencies.addAll(dep);
            }
            // 编译生成的类文件
            CompileFile.compile(fileName, getCompileApiPath(basePackageName), dependencies);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Query Java源码文件名
     */
    public static String getApiSourceFileName(String basePackageName, String className) {
        // 生成接口的路径
        String apiPath = getGeneratedSourceApiPath(basePackageName);
        StringBuilder fileName = new StringBuilder();
        // 生成接口文件（绝对路径）
        fileName.append(apiPath).append(File.separator).append(className).append(".java");
        // 返回生成结果
        return fileName.toString();
    }

    /**
     * Locates the pom of the component's -service-api module. For base package com.example.my_shop
     * it is <working dir>/my-shop-service-api/pom.xml: the last package segment, with underscores
     * turned into hyphens.
     */
    public static String getPomFileName(String basePackageName){
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot + 1).replace("_", "-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator).append(componentName).append("-service-api").append(File.separator).append("pom.xml");
        return fileName.toString();
    }

    /**
     * 获取ApiQuery的生成路径
     */
    public static String getGeneratedSourceApiPath(String basePackageName) {
        // Uses the same module directory as getPomFileName, then adds target/generated-sources,
        // the base package as directories, and service/api; the result ends with a separator.
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot + 1).replace("_", "-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator).append(componentName).append("-service-api").append(File.separator).append("target").append(File.separator).append("generated-sources").append(File.separator).append(basePackageName.replace(".", File.separator)).append(File.separator).append("service").append(File.separator).append("api").append(File.separator);
        return fileName.toString();
    }

    /**
     * Output directory for the compiled interface, <working
     * dir>/<component>-service-api/target/classes/, with the component name derived as in
     * getPomFileName.
     */
    public static String getCompileApiPath(String basePackageName) {
        String userDirectory = Paths.get("").toAbsolutePath().toString();
        int lastDot = basePackageName.lastIndexOf(".");
        String componentName = basePackageName.substring(lastDot + 1).replace("_", "-");
        StringBuilder fileName = new StringBuilder();
        fileName.append(userDirectory).append(File.separator).append(componentName).append("-service-api").append(File.separator).append("target").append(File.separator).append("classes").append(File.separator);
        return fileName.toString();
    }
}
