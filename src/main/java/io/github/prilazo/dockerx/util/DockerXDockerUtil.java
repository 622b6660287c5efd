package io.github.prilazo.dockerx.util;

import org.gradle.api.Project;

/**
 * Docker commands that the DockerX tasks run.
 */
public final class DockerXDockerUtil {

	private DockerXDockerUtil() {}

	/**
	 * Prunes Docker's unused data, then the whole build cache of the given buildx builder.
	 */
	public static void pruneAndClearCache(Project project, String builder) {
		project.exec(spec -> spec.commandLine("docker", "system", "prune", "--force"));
		project.exec(spec -> spec.commandLine("docker", "buildx", "prune", "--all", "--force", "--builder", builder));
	}

}
