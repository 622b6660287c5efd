/*
 * Two pre-flight checks. opm runs through project.exec, and any failure is rethrown with a clearer
 * message. Docker runs through a plain ProcessBuilder, so its output can be read and put into the
 * error.
 */
package io.github.prilazo.dockerx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.logging.Logging;

/**
 * Checks, before a task's work, that opm and Docker can run.
 */
public final class DockerXVerifyUtil {

	private DockerXVerifyUtil() {}

	public static void verifyOperatorPackageManager(Project project) {
		try {
			project.exec(spec -> spec.commandLine("opm", "version"));
		} catch (GradleException e) {
			throw new GradleException("The Operator Package Manager (opm) can't run: " + e.getMessage(), e);
		}
	}

	public static void verifyDockerEnvironment() {
		String output;
		int exitValue;
		try {
			// Merging stderr into stdout puts Docker's error text in the one stream read below.
			Process process = new ProcessBuilder("docker", "info").redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				// Reading to the end before waitFor keeps a full pipe from stalling the process.
				output = reader.lines().collect(Collectors.joining(System.lineSeparator()));
			}
			exitValue = process.waitFor();
		} catch (IOException | InterruptedException e) {
			throw new GradleException("Docker can't run: " + e.getMessage(), e);
		}
		if (exitValue != 0) {
			throw new GradleException("Docker answered 'docker info' with exit value " + exitValue + ": " + output);
		}
		// Success logs the output at info level only.
		Logging.getLogger(DockerXVerifyUtil.class).info(output);
	}

}
