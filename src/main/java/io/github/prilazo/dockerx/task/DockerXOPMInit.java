/*
 * Initializes an OLM package definition from the OPM settings on the project's DockerXExtension.
 * The task logs its settings and, unless dry-run is set, checks for the operator package manager
 * and calls DockerXOPMUtil.initOLMPackage. That call receives the working directory, output prefix
 * and format, package name, default channel, and catalog readme and icon. Unlike the image tasks,
 * it reads no skip flag, runs no Docker check and never prunes a cache.
 */
package io.github.prilazo.dockerx.task;

import io.github.prilazo.dockerx.DockerXConstants;
import io.github.prilazo.dockerx.DockerXExtension;
import io.github.prilazo.dockerx.util.DockerXOPMUtil;
import io.github.prilazo.dockerx.util.DockerXVerifyUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public class DockerXOPMInit extends DefaultTask {

	public DockerXOPMInit() {}

	@TaskAction
	public void opmTaskAction() {
		DockerXExtension ext = getPluginExtension();
		getProject().getLogger().lifecycle(toString(ext));
		// Only dry-run stops this task; the skip flag is neither read nor logged here.
		if (!ext.getDryrun().get()) {
			DockerXVerifyUtil.verifyOperatorPackageManager(getProject());
			// Output prefix, format and package name are read with get() and must be set. Default
			// channel, readme and icon are passed as null when they are absent.
			DockerXOPMUtil.initOLMPackage(
				getProject(),
				ext.getWorkingDirectory(),
				ext.getOpmSpecs().getOutputPrefix().get(),
				ext.getOpmSpecs().getOutputFormat().get(),
				ext.getOpmSpecs().getPackageName().get(),
				ext.getOpmSpecs().getDefaultChannel().getOrNull(),
				ext.getCatalogReadme().getOrNull(),
				ext.getCatalogIcon().getOrNull()
			);
		}
	}

	/**
	 * Uses the same line layout as the other OPM task reports, limited to base settings, init
	 * fields and channels; a null extension yields the default task description.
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
			.append("(OPM) PACKAGE NAME: ")
			.append(ext.getOpmSpecs().getPackageName().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) DEFAULT CHANNEL: ")
			.append(ext.getOpmSpecs().getDefaultChannel().getOrNull())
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
		taskSpecs
			.append("DockerX")
			.append("(OPM) CATALOG DESCRIPTION: ")
			.append(ext.getCatalogReadme().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) CATALOG ICON: ")
			.append(ext.getCatalogIcon().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		// Starts channel indices at zero, so the first channel prints as CHANNEL[0].
		counter.set(0);
		ext.getOpmSpecs().getChannels().get().forEach(channel -> {
			taskSpecs
				.append("DockerX")
				.append("(OPM) CHANNEL[" + counter + "]: ")
				.append(channel)
				.append(DockerXConstants.NEW_LINE);
			counter.getAndIncrement();
		});
		return taskSpecs.toString();
	}

	private final DockerXExtension getPluginExtension() {
		return getProject().getExtensions().findByType(DockerXExtension.class);
	}

}
