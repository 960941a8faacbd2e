/*
 * Holds the two build steps the generators run after writing a source file.
 * findDependencyFromLocalRepository runs Maven's dependency:build-classpath goal on a pom through
 * Maven Invoker and captures every output line. It then cuts out, for each requested
 * groupId:artifactId, the one classpath entry whose path contains it. compile builds a single
 * source file with the system Java compiler into a given output directory, using only the given
 * entries as classpath, and throws with the collected diagnostics if compilation fails.
 */
package com.ai.abc.api.gen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.apache.maven.shared.invoker.Invoker;

/**
 * 这个类中包含编译生成的源码文件、查询依赖等相关方法
 */
public class CompileFile {

    // 从本地仓库查询依赖
    public static List<String> findDependencyFromLocalRepository(String pomFile, List<String> artifactNames) throws Exception {

        List<String> dependencyList = new ArrayList<>();
        // 调用maven方法查询依赖关系
        InvocationRequest request = new DefaultInvocationRequest();
        request.setPomFile(new File(pomFile));
        List<String> goals = new ArrayList<>();
        // build-classpath prints the resolved classpath of the pom's project, with entries joined
        // by the platform path separator, among the rest of the build log.
        goals.add("dependency:build-classpath");
        request.setGoals(goals);

        Invoker invoker = new DefaultInvoker();
        StringBuilder depList = new StringBuilder();
        // 通过invoker获取classpath
        // Each line ends with a path separator, so the last classpath entry ends there instead of
        // running into the next log line.
        invoker.setOutputHandler(s -> {
            depList.append(s).append(File.pathSeparator);
        });
        InvocationResult result = invoker.execute(request);
        // A failed Maven run becomes an IllegalStateException carrying the invoker's execution
        // exception, so the caller gets no partial list.
        if (result.getExitCode() != 0) {
            throw new IllegalStateException(result.getExecutionException());
        }
        // depList中包含了classpath
        String dependString = depList.toString();
        // 提取出需要编译的classpath
        if(null != dependString){
            for(String artifactName : artifactNames){
                // 将artifactName转换成对应操作系统的路径
                artifactName = artifactName.replace(".", File.separator).replace(":",File.separator);
                int start = dependString.indexOf(artifactName);
                int end;
                // Trace with ':' as separator: for "log
                // line:/m2/a.jar:/m2/org/springframework/data/spring-data-commons/x/y.jar:", start
                // lands inside the second entry and end at the ':' after y.jar. Cutting after the
                // previous ':' leaves "/m2/org/springframework/data/spring-data-commons/x/y.jar".
                // A missing artifact gives -1 and is skipped.
                if(start > 0){
                    end = dependString.indexOf(File.pathSeparator,start);
                    // Without a following separator the entry runs to the end of the collected
                    // text.
                    if (end < 0) {
                        end = dependString.length();
                    }
                    String tmpDependString = dependString.substring(0,end);
                    // The entry is cut back to the previous path separator, the one that ends the
                    // log line before the classpath for the first entry.
                    int last = tmpDependString.lastIndexOf(File.pathSeparator);
                    // With no separator before the match there is no entry start to cut at, and
                    // nothing is added.
                    if(last > 0){
                        tmpDependString = tmpDependString.substring(last+1);
                        dependencyList.add(tmpDependString);
                    }
                }
            }
        }
        return dependencyList;
    }

    public static void compile(String fileName, String targetPath, List<String> dependencies) throws Exception {

        // Uses the compiler of the running JDK. The null arguments give the file manager the
        // default diagnostic listener, locale and charset.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null,
                null,
                null);
        Iterable<? extends JavaFileObject> fileObjects = fileManager.getJavaFileObjects(fileName);
        // 输出目录
        File targetPathFile = new File(targetPath);
        if(!targetPathFile.exists()){
            // The output directory is created first because the file manager is given it as the
            // class output location.
            Files.createDirectories(Paths.get(targetPath));
        }
        Iterable<File> files = Arrays.asList(new File[]{targetPathFile});
        fileManager.setLocation(StandardLocation.CLASS_OUTPUT, files);
        // 依赖关系
        List<File> dependencyClasses = new ArrayList<>();
        if (null != dependencies && !dependencies.isEmpty()) {
            for (String dependency : dependencies) {
                // 设置classpath根据依赖关系
                File dependencyDir = new File(dependency);
                dependencyClasses.add(dependencyDir);
            }
        }
        // This is set even when the list is empty, so the compile sees exactly these jars and
        // directories rather than the processor's own classpath.
        fileManager.setLocation(StandardLocation.CLASS_PATH, dependencyClasses);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // No extra options or annotation-processor classes are passed; diagnostics go to the
        // collector read below.
        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, null, null, fileObjects);
        boolean success = task.call();
        // On failure every collected diagnostic is written into the message, the file manager is
        // closed and the Exception is thrown. On success the file manager is only closed.
        if (!success) {
            StringBuilder errorMsg = new StringBuilder("Fatal Compile Error:").append("\n");
            for (Diagnostic<?> diagnostic : diagnostics.getDiagnostics()) {
                errorMsg.append("Code: " + diagnostic.getCode()).append("\n");
                errorMsg.append("Kind: " + diagnostic.getKind()).append("\n");
                errorMsg.append("Position: " + diagnostic.getPosition()).append("\n");
                errorMsg.append("Start Position: " + diagnostic.getStartPosition()).append("\n");
                errorMsg.append("End Position: " + diagnostic.getEndPosition()).append("\n");
                errorMsg.append("Source: " + diagnostic.getSource()).append("\n");
                errorMsg.append("Message: " + diagnostic.getMessage(Locale.getDefault()))
                        .append("\n");
            }
            fileManager.close();
            throw new Exception(errorMsg.toString());
        }
        fileManager.close();
    }
}
