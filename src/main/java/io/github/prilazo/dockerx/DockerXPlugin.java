package io.github.prilazo.dockerx;

import io.github.prilazo.dockerx.task.DockerXOPMBundle;
import io.github.prilazo.dockerx.task.DockerXOPMInit;
import io.github.prilazo.dockerx.task.DockerXOPMRegistry;
import io.github.prilazo.dockerx.task.DockerXOPMRender;
import io.github.prilazo.dockerx.task.DockerXOPMValidate;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The plugin that Gradle applies as io.github.prilazo.dockerx: it creates the dockerx extension
 * and the five opm tasks that read it.
 */
public class DockerXPlugin implements Plugin<Project> {

	@Override
	public void apply(Project project) {
		project.getExtensions().create("dockerx", DockerXExtension.class, project);
		project.getTasks().create("opmInit", DockerXOPMInit.class);
		project.getTasks().create("opmRender", DockerXOPMRender.class);
		project.getTasks().create("opmValidate", DockerXOPMValidate.class);
		project.getTasks().create("opmBundle", DockerXOPMBundle.class);
		project.getTasks().create("opmRegistry", DockerXOPMRegistry.class);
	}

}
