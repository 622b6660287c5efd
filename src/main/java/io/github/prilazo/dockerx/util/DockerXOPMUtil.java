package io.github.prilazo.dockerx.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.provider.Property;

/**
 * Runs the Operator Package Manager (opm), and the image tool that pushes, through project.exec.
 * Registry credentials, when there are any, reach every run through DOCKER_CONFIG.
 */
public final class DockerXOPMUtil {

	private DockerXOPMUtil() {}

	/**
	 * Writes the package entry that opm init prints to outputPrefix/index.outputFormat, replacing
	 * what the file held.
	 */
	public static void initOLMPackage(
		Project project,
		Property<File> workingDirectory,
		String outputPrefix,
		String outputFormat,
		String packageName,
		String defaultChannel,
		String readme,
		String icon
	) {
		List<String> command = new ArrayList<>(Arrays.asList("opm", "init", packageName, "--output=" + outputFormat));
		if (defaultChannel != null) {
			command.add("--default-channel=" + defaultChannel);
		}
		if (readme != null) {
			command.add("--description=" + readme);
		}
		if (icon != null) {
			command.add("--icon=" + icon);
		}
		writeIndex(project, workingDirectory.get(), outputPrefix, outputFormat, command, Collections.emptyMap(), false);
	}

	/**
	 * Appends what opm render prints for the bundle sources to the index file that init writes.
	 */
	public static void renderBundleImage(
		Project project,
		Property<File> workingDirectory,
		List<String> bundleSources,
		String outputPrefix,
		String outputFormat,
		Map<String, String> credentials
	) {
		List<String> command = new ArrayList<>(Arrays.asList("opm", "render"));
		command.addAll(bundleSources);
		command.add("--output=" + outputFormat);
		writeIndex(project, workingDirectory.get(), outputPrefix, outputFormat, command, credentials, true);
	}

	public static void validateBundleImage(Project project, List<String> bundleImages, Map<String, String> credentials) {
		Map<String, Object> environment = environment(project, credentials);
		for (String bundleImage : bundleImages) {
			exec(project, project.getProjectDir(), environment, null,
				Arrays.asList("opm", "alpha", "bundle", "validate", "--tag", bundleImage));
		}
	}

	/**
	 * Builds each bundle image from the manifests with opm, then pushes it with the tool when push
	 * is set.
	 */
	public static void buildBundleImage(
		Project project,
		List<String> bundleImages,
		File bundleDirectory,
		File manifestsDirectory,
		String packageName,
		List<String> channels,
		String defaultChannel,
		String tool,
		Boolean overwriteMetadata,
		Boolean push,
		Map<String, String> credentials
	) {
		Map<String, Object> environment = environment(project, credentials);
		for (String bundleImage : bundleImages) {
			List<String> command = new ArrayList<>(Arrays.asList(
				"opm", "alpha", "bundle", "build",
				"--directory", manifestsDirectory.getPath(),
				"--tag", bundleImage,
				"--package", packageName,
				"--channels", String.join(",", channels),
				"--image-builder", tool
			));
			if (!defaultChannel.isEmpty()) {
				command.add("--default");
				command.add(defaultChannel);
			}
			if (overwriteMetadata) {
				command.add("--overwrite");
			}
			exec(project, bundleDirectory, environment, null, command);
			if (push) {
				exec(project, bundleDirectory, environment, null, Arrays.asList(tool, "push", bundleImage));
			}
		}
	}

	/**
	 * Adds the bundle images to the registry database bundles.db in the bundle directory.
	 */
	public static void addRegistryBundlesDb(
		Project project,
		List<String> bundleImages,
		File bundleDirectory,
		String tool,
		String mode,
		Map<String, String> credentials
	) {
		exec(project, bundleDirectory, environment(project, credentials), null, Arrays.asList(
			"opm", "registry", "add",
			"--bundle-images", String.join(",", bundleImages),
			"--database", new File(bundleDirectory, "bundles.db").getPath(),
			"--container-tool", tool,
			"--mode", mode
		));
	}

	/**
	 * Runs the command in the working directory and writes what it prints to
	 * outputPrefix/index.outputFormat there, only once it has succeeded.
	 */
	private static void writeIndex(
		Project project,
		File workingDirectory,
		String outputPrefix,
		String outputFormat,
		List<String> command,
		Map<String, String> credentials,
		boolean append
	) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		exec(project, workingDirectory, environment(project, credentials), output, command);
		File index = new File(new File(workingDirectory, outputPrefix), "index." + outputFormat);
		index.getParentFile().mkdirs();
		try {
			Files.write(index.toPath(), output.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
		} catch (IOException e) {
			throw new GradleException("Can't write " + index, e);
		}
	}

	/**
	 * Empty without credentials; else DOCKER_CONFIG, pointing at a folder in the build directory
	 * whose config.json holds the auth value of each registry.
	 */
	private static Map<String, Object> environment(Project project, Map<String, String> credentials) {
		if (credentials.isEmpty()) {
			return Collections.emptyMap();
		}
		StringJoiner auths = new StringJoiner(",", "{\"auths\":{", "}}");
		credentials.forEach((registry, auth) -> auths.add("\"" + registry + "\":{\"auth\":\"" + auth + "\"}"));
		File dockerConfig = new File(project.getBuildDir(), "dockerx/docker-config");
		dockerConfig.mkdirs();
		try {
			Files.write(new File(dockerConfig, "config.json").toPath(), auths.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new GradleException("Can't write the Docker config in " + dockerConfig, e);
		}
		return Collections.singletonMap("DOCKER_CONFIG", dockerConfig.getPath());
	}

	private static void exec(
		Project project,
		File directory,
		Map<String, Object> environment,
		OutputStream output,
		List<String> command
	) {
		project.exec(spec -> {
			spec.setCommandLine(command);
			spec.setWorkingDir(directory);
			spec.environment(environment);
			if (output != null) {
				spec.setStandardOutput(output);
			}
		});
	}

}
