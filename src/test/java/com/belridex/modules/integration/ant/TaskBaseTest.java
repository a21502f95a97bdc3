package com.belridex.modules.integration.ant;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/**
 * The enhancer and schema tool tasks declared in a build file and run in
 * Ant: without a licence key both refuse with the checker's message, and
 * the schema tool needs its action.
 */
public class TaskBaseTest {

    @Test
    public void tasksRefuseWithoutKeyOrAction() throws Exception {
        File build = new File(TaskBaseTest.class.getResource("tasks/build.xml")
            .toURI());
        Project project = new Project();
        project.setUserProperty("classes", new File(TaskBaseTest.class
            .getProtectionDomain().getCodeSource().getLocation().toURI())
            .getPath());
        project.init();
        ProjectHelper.configureProject(project, build);

        String[] targets = { "enhance", "schema" };
        for (int i = 0; i < targets.length; i++) {
            try {
                project.executeTarget(targets[i]);
                fail(targets[i]);
            } catch (BuildException be) {
                assertTrue(be.getMessage(), be.getMessage().contains(
                    "No license key found"));
            }
        }
        try {
            project.executeTarget("no-action");
            fail();
        } catch (BuildException be) {
            assertEquals("The attribute \"action\" is required.",
                be.getMessage());
        }
    }
}
