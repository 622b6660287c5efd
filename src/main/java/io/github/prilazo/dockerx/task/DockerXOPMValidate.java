/*
 * Validates the configured bundle images through DockerXOPMUtil.validateBundleImage. After logging
 * its settings, the task stops if dry-run or skip is set. Otherwise it verifies the operator
 * package manager and Docker, prunes the builder cache when clean is set, and validates the image
 * list with the registry credentials. Unlike the bundle and registry tasks, it does not switch on
 * the OPM action, so validation runs whatever the action value is.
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

public class DockerXOPMValidate extends DefaultTask {

	public DockerXOPMValidate() {}

	@TaskAction
	public void opmTaskAction() {
		DockerXExtension ext = getPluginExtension();
		getProject().getLogger().lifecycle(toString(ext));
		// Because logging has already happened, a skipped or dry run still shows the resolved
		// settings.
		if (!ext.getDryrun().get() && !ext.getSkip().get()) {
			DockerXVerifyUtil.verifyOperatorPackageManager(getProject());
			DockerXVerifyUtil.verifyDockerEnvironment();
			// The prune runs first, so validation begins only after the builder cache has been
			// cleared.
			if (ext.getOpmSpecs().getClean().get()) {
				DockerXDockerUtil.pruneAndClearCache(
					getProject(),
					ext.getDockerSpecs().getBuilder().get()
				);
			}
			// Only the image list and credentials are passed, both read with get(), so each must
			// be set.
			DockerXOPMUtil.validateBundleImage(
				getProject(),
				ext.getOpmSpecs().getBundleImages().get(),
				ext.getRegistryCredentials(ext.getDockerCredSpecs()).get()
			);
		}
	}

	/**
	 * Writes one line per setting, each prefixed with DockerX and a section tag, with null for
	 * unset values; a null extension returns the default description.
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
		counter.set(0);
		ext.getOpmSpecs().getChannels().get().forEach(channel -> {
			taskSpecs
				.append("DockerX")
				.append("(OPM) CHANNEL[" + counter + "]: ")
				.append(channel)
				.append(DockerXConstants.NEW_LINE);
			counter.getAndIncrement();
		});
		// The counter is reset so image indices start at zero whatever the channel count above;
		// three images print as indices 0, 1 and 2.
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
	 * Returns null when the project has no DockerXExtension.
	 */
	private final DockerXExtension getPluginExtension() {
		return getProject().getExtensions().findByType(DockerXExtension.class);
	}

}
