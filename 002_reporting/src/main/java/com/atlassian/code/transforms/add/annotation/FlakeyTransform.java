package com.atlassian.code.transforms.add.annotation;

import com.atlassian.test.reporting.repo.tools.TransformTestNamesToSpoonParams;

import java.util.function.Consumer;

import org.junit.Ignore;

import spoon.Launcher;
import spoon.compiler.Environment;
import spoon.reflect.CtModel;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtType;
import spoon.reflect.factory.Factory;
import spoon.support.sniper.SniperJavaPrettyPrinter;

/**
 * Annotates a flaky test method with JUnit's @Ignore, naming its issue and the date to review it
 * by, and writes its source file back with all else as it was.
 */
public class FlakeyTransform implements Consumer<FlakeyTransform.Params> {

    public static class Params {
        public String className;
        public String methodName;
        public String jiraIssueKey;
        /**
         * The date to review the test by.
         */
        public String timeStamp;
        /**
         * The source folder of the class, ending with a slash.
         */
        public String srcRoot;
    }

    /**
     * A method that has @Ignore already is left alone; then the file is not written.
     */
    @Override
    public void accept(Params params) {
        final Launcher launcher = new Launcher();
        final Environment environment = launcher.getEnvironment();
        environment.setNoClasspath(true);
        environment.setCommentEnabled(true);
        environment.setComplianceLevel(21);
        environment.setPrettyPrinterCreator(() -> new SniperJavaPrettyPrinter(environment));
        launcher.addInputResource(TransformTestNamesToSpoonParams.sourcePath(params.className).apply(params.srcRoot));
        launcher.setSourceOutputDirectory(params.srcRoot);
        final CtModel model = launcher.buildModel();
        final Factory factory = launcher.getFactory();

        boolean changed = false;
        for (CtType<?> type : model.getAllTypes()) {
            if (!type.getQualifiedName().equals(params.className)) {
                continue;
            }
            for (CtMethod<?> method : type.getMethodsByName(params.methodName)) {
                if (method.getAnnotations().stream().noneMatch(a -> a.getAnnotationType().getSimpleName().equals("Ignore"))) {
                    final CtAnnotation<Ignore> ignore = factory.Code().createAnnotation(factory.Type().createReference(Ignore.class));
                    ignore.addValue("value", reason(params));
                    method.addAnnotation(ignore);
                    changed = true;
                }
            }
        }
        if (changed) {
            launcher.prettyprint();
        }
    }

    private static String reason(Params params) {
        final String issue = params.jiraIssueKey == null || params.jiraIssueKey.isEmpty() ? "" : ", tracked in " + params.jiraIssueKey;
        return "Flaky test" + issue + "; review by " + params.timeStamp;
    }
}
