/*
 * Renders the configured bundle sources through DockerXOPMUtil.renderBundleImage. The task logs
 * its settings and, unless dry-run is set, verifies the operator package manager and Docker and
 * prunes the builder cache when clean is set. It then renders every bundle source, using the
 * working directory, output prefix and format, and registry credentials. The skip flag is never
 * read, so only dry-run suppresses the work.
 */
package io.github.prilazo.dockerx.task;

import io.github.prilazo.dockerx.DockerXConstants;
import io.github.prilazo.dockerx.DockerXExtension;
import io.github.prilazo.dockerx.util.DockerXDockerUtil;
import io.github.prilazo.dockerx.util.DockerXOPMUtil;
import io.github.prilazo.dockerx.util.DockerXVerifyUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public class DockerXOPMRender extends DefaultTask {

	public DockerXOPMRender() {}

	@TaskAction
	public void opmTaskAction() {
		DockerXExtension ext = getPluginExtension();
		getProject().getLogger().lifecycle(toString(ext));
		// Only dry-run is checked here, so setting skip has no effect on this task.
		if (!ext.getDryrun().get()) {
			DockerXVerifyUtil.verifyOperatorPackageManager(getProject());
			DockerXVerifyUtil.verifyDockerEnvironment();
			if (ext.getOpmSpecs().getClean().get()) {
				DockerXDockerUtil.pruneAndClearCache(
					getProject(),
					ext.getDockerSpecs().getBuilder().get()
				);
			}
			// Bundle sources, prefix, format and credentials are all read with get(), so an unset
			// value makes its provider throw before rendering starts.
			DockerXOPMUtil.renderBundleImage(
				getProject(),
				ext.getWorkingDirectory(),
				ext.getOpmSpecs().getBundleSources().get(),
				ext.getOpmSpecs().getOutputPrefix().get(),
				ext.getOpmSpecs().getOutputFormat().get(),
				ext.getRegistryCredentials(ext.getDockerCredSpecs()).get()
			);
		}
	}

	/**
	 * Returns the default task description for a null extension; otherwise every unset value
	 * prints as null.
	 */
	public String toString(DockerXExtension ext) {
		if (ext == null) {
			return super.toString();
		}
		StringBuilder taskSpecs = new StringBuilder("");
		AtomicInteger counter = new AtomicInteger(0);
		// Base
		taskSpecs
			.append("DockerX")
			.append("(Base) DRYRUN: ")
			.append(ext.getDryrun().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(Base) WORKING DIR: ")
			.append(ext.getWorkingDirectory().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		// OPM
		taskSpecs
			.append("DockerX")
			.append("(OPM) CLEAN: ")
			.append(ext.getOpmSpecs().getClean().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) OUTPUT PREFIX: ")
			.append(ext.getOpmSpecs().getOutputPrefix().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) FORMAT: ")
			.append(ext.getOpmSpecs().getOutputFormat().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		// The whole source list is printed on one line here, and each element is printed again
		// below with its own index.
		taskSpecs
			.append("DockerX")
			.append("(OPM) BUNDLE SOURCES: ")
			.append(ext.getOpmSpecs().getBundleSources().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		// Resetting to zero makes the first source print as BUNDLE SOURCE[0].
		counter.set(0);
		ext.getOpmSpecs().getBundleSources().get().forEach(bundleSource -> {
			taskSpecs
				.append("DockerX")
				.append("(OPM) BUNDLE SOURCE[" + counter + "]: ")
				.append(bundleSource)
				.append(DockerXConstants.NEW_LINE);
			counter.getAndIncrement();
		});
		return taskSpecs.toString();
	}

	private final DockerXExtension getPluginExtension() {
		return getProject().getExtensions().findByType(DockerXExtension.class);
	}

}
