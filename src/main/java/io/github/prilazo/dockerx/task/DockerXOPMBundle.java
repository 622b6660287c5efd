/*
 * Builds, and when configured pushes, an operator bundle image from the settings on the project's
 * DockerXExtension. When the task runs it first logs the relevant settings. Unless dry-run or skip
 * is set, it then checks that the operator package manager and Docker are available and prunes the
 * builder cache if clean is set. Finally it passes the bundle configuration to
 * DockerXOPMUtil.buildBundleImage when the action is BUILD. Every input is read from the extension
 * at execution time, and the task keeps no fields of its own.
 */
package io.github.prilazo.dockerx.task;

import io.github.prilazo.dockerx.DockerXConstants;
import io.github.prilazo.dockerx.DockerXExtension;
import io.github.prilazo.dockerx.util.DockerXDockerUtil;
import io.github.prilazo.dockerx.util.DockerXOPMEnum;
import io.github.prilazo.dockerx.util.DockerXOPMUtil;
import io.github.prilazo.dockerx.util.DockerXVerifyUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public class DockerXOPMBundle extends DefaultTask {

	public DockerXOPMBundle() {}

	@TaskAction
	public void opmTaskAction() {
		DockerXExtension ext = getPluginExtension();
		// The settings are logged before the dry-run and skip check, so a run that does no work
		// still prints what would have been used.
		getProject().getLogger().lifecycle(toString(ext));
		// Both flags are read with get(), so each must have a value; if either is true, the task
		// stops after logging.
		if (!ext.getDryrun().get() && !ext.getSkip().get()) {
			DockerXVerifyUtil.verifyOperatorPackageManager(getProject());
			DockerXVerifyUtil.verifyDockerEnvironment();
			// Pruning comes after the environment checks and before the switch, so any build
			// starts only after the cache is cleared.
			if (ext.getOpmSpecs().getClean().get()) {
				DockerXDockerUtil.pruneAndClearCache(
					getProject(),
					ext.getDockerSpecs().getBuilder().get()
				);
			}
			// An unset action reaches fromString as an empty string; only the BUILD constant leads
			// to work, and any other constant falls to the default branch, which does nothing.
			switch (DockerXOPMEnum.fromString(ext.getOpmSpecs().getAction().getOrElse(""))) {
				case BUILD:
					// Package name and default channel fall back to empty strings when unset.
					// Images, channels, tool, the overwrite and push flags and the registry
					// credentials are read with get(), so they must be present or the provider
					// throws.
					DockerXOPMUtil.buildBundleImage(
						getProject(),
						ext.getOpmSpecs().getBundleImages().get(),
						ext.getBundleDirectory(),
						ext.getManifestsDirectory(),
						ext.getOpmSpecs().getPackageName().getOrElse(""),
						ext.getOpmSpecs().getChannels().get(),
						ext.getOpmSpecs().getDefaultChannel().getOrElse(""),
						ext.getOpmSpecs().getTool().get(),
						ext.getOpmSpecs().getOverwriteMetadata().get(),
						ext.getOpmSpecs().getPush().get(),
						ext.getRegistryCredentials(ext.getDockerCredSpecs()).get()
					);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the multi-line report that opmTaskAction logs, or returns the default task
	 * description for a null extension; unset values print as the text null because getOrNull
	 * results go straight into append.
	 */
	public String toString(DockerXExtension ext) {
		if (ext == null) {
			return super.toString();
		}
		StringBuilder taskSpecs = new StringBuilder("");
		// The AtomicInteger is a mutable index that the forEach lambdas can change, since a plain
		// local int captured by a lambda must be effectively final.
		AtomicInteger counter = new AtomicInteger(0);
		// Base
		taskSpecs
			.append("DockerX")
			.append("(Base) DRYRUN: ")
			.append(ext.getDryrun().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(Skip) SKIP: ")
			.append(ext.getSkip().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(Base) WORKING DIR: ")
			.append(ext.getWorkingDirectory().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		// OPM
		taskSpecs
			.append("DockerX")
			.append("(OPM) ACTION: ")
			.append(ext.getOpmSpecs().getAction().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) CLEAN: ")
			.append(ext.getOpmSpecs().getClean().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) BUNDLE DIR: ")
			.append(ext.getOpmSpecs().getBundleDir().getOrNull())
			.append(DockerXConstants.NEW_LINE);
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
			.append("(OPM) TOOL: ")
			.append(ext.getOpmSpecs().getTool().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) MODE: ")
			.append(ext.getOpmSpecs().getMode().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		taskSpecs
			.append("DockerX")
			.append("(OPM) OVERWRITE METADATA: ")
			.append(ext.getOpmSpecs().getOverwriteMetadata().getOrNull())
			.append(DockerXConstants.NEW_LINE);
		// The counter is reset before each list so its indices restart at zero; channels alpha and
		// stable print as CHANNEL[0]: alpha and CHANNEL[1]: stable.
		counter.set(0);
		ext.getOpmSpecs().getChannels().get().forEach(channel -> {
			taskSpecs
				.append("DockerX")
				.append("(OPM) CHANNEL[" + counter + "]: ")
				.append(channel)
				.append(DockerXConstants.NEW_LINE);
			counter.getAndIncrement();
		});
		counter.set(0);
		ext.getOpmSpecs().getBundleImages().get().forEach(bundleImage -> {
			taskSpecs
				.append("DockerX")
				.append("(OPM) BUNDLE IMAGE[" + counter + "]: ")
				.append(bundleImage)
				.append(DockerXConstants.NEW_LINE);
			counter.getAndIncrement();
		});
		return taskSpecs.toString();
	}

	/**
	 * findByType returns null when no DockerXExtension is registered, and toString handles that
	 * case.
	 */
	private final DockerXExtension getPluginExtension() {
		return getProject().getExtensions().findByType(DockerXExtension.class);
	}

}
