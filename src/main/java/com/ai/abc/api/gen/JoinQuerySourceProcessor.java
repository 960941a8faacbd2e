/*
 * Annotation processor run on Spring Data's @Query. Each round it gathers the repository types
 * that declare @Query methods under a .service.repository package and feeds them to the
 * generators. Each repository gets, in order, its query model, query interface, service and REST
 * proxy. Then one controller and one proxy configuration are produced for all of them. The module
 * package, component name and root entity name all come from the first repository found.
 */
package com.ai.abc.api.gen;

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
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("org.springframework.data.jpa.repository.Query")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class JoinQuerySourceProcessor extends AbstractProcessor {

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // annotations holds only the supported types present in this round, so a round without
        // @Query elements does nothing.
        if (!annotations.isEmpty()) {
            for (TypeElement annotation : annotations) {
                Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(annotation);

                Map<Boolean, List<Element>> annotatedMethods =
                        annotatedElements.stream().collect(Collectors.partitioningBy(element -> element.getKind().name().equalsIgnoreCase("method")));
                List<Element> queryMethods = annotatedMethods.get(true);
                if (queryMethods.isEmpty()) {
                    continue;
                }
                List<TypeElement> repositoryList = new ArrayList<>();
                for (Element method : queryMethods) {
                    // The enclosing element of a method is the type that declares it, here the
                    // repository interface.
                    TypeElement repository = (TypeElement) method.getEnclosingElement();
                    // A repository that has several @Query methods is processed only once, and
                    // first-seen order is preserved; one outside ".service.repository" is skipped.
                    if (!repositoryList.contains(repository)
                            && repository.getQualifiedName().toString().contains(".service.repository")) {
                        repositoryList.add(repository);
                    }
                }
                if (repositoryList.isEmpty()) {
                    continue;
                }
                // 计算模块包名
                String firstServiceClassName = repositoryList.get(0).getQualifiedName().toString();
                String packageName = null;
                // For com.example.order.service.repository.OrderRepository this gives packageName
                // com.example.order and, below, rootEntitySimpleName Order.
                int lastDot = firstServiceClassName.lastIndexOf(".service.repository");
                if (lastDot > 0) {
                    packageName = firstServiceClassName.substring(0, lastDot);
                }
                // 最终的rootQueryEntity
                String rootEntitySimpleName = firstServiceClassName.substring(lastDot + ".service.repository".length() + 1).replace("Repository", "");
                // 组件名字
                lastDot = packageName.lastIndexOf(".") + 1;
                // The component name is the last segment of the module package, "order" for
                // "com.example.order".
                String componentName = packageName.substring(lastDot);

                // For each repository the model is generated before the interface, whose compile
                // step puts ModelCreator's compiled model path on the classpath.
                for (TypeElement repository : repositoryList) {
                    // 生成Query的Model
                    ModelCreator.generateQueryModel(repository);
                    // 生成Query的接口类
                    ApiCreator.generateServiceInterface(repository);
                    ServiceCreator.generateService(repository);
                    RestProxyCreator.genRestProxyCode(repository, packageName, componentName, rootEntitySimpleName, true);
                }
                // One controller covers every collected repository; in repository mode it takes
                // each endpoint's entity name from the method itself.
                ControllerCreator.genControllerCode(repositoryList, packageName, componentName, rootEntitySimpleName, true);
                RestProxyCreator.genProxyConfig(repositoryList, packageName, componentName, true);
            }
        }

        // Returning false leaves @Query unclaimed, so other processors may handle it too.
        return false;
    }
}
