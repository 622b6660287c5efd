/*
 * Groups the opm settings as Gradle properties, one per setting, each made by the injected
 * ObjectFactory. The getters hand out the live property, so the build script and the tasks share
 * one object.
 */
package io.github.prilazo.dockerx.spec;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

/**
 * Operator Package Manager settings of the dockerx extension. The flags are false and the lists
 * empty unless set; every other value stays unset until the build script sets it.
 */
public class DockerXOPMSpecs {

	private final Property<String> action;
	/**
	 * Joined under the extension's working directory to locate the bundle and its manifests.
	 */
	private final Property<String> bundleDir;
	private final Property<String> packageName;
	private final Property<String> defaultChannel;
	/**
	 * Named as the image builder for opm and as the command that pushes.
	 */
	private final Property<String> tool;
	/**
	 * Passed as --mode to opm registry add.
	 */
	private final Property<String> mode;
	/**
	 * Together with outputFormat, names the index file: catalog and yaml give catalog/index.yaml
	 * under the working directory.
	 */
	private final Property<String> outputPrefix;
	private final Property<String> outputFormat;
	private final Property<Boolean> clean;
	private final Property<Boolean> overwriteMetadata;
	private final Property<Boolean> push;
	/**
	 * Passed to opm joined by commas, so alpha and beta become alpha,beta.
	 */
	private final ListProperty<String> channels;
	private final ListProperty<String> bundleImages;
	/**
	 * Handed to opm render as they are, one argument each.
	 */
	private final ListProperty<String> bundleSources;

	/**
	 * The Boolean defaults let callers get() these without a presence check; the string properties
	 * have no value, and get() throws until one is set.
	 */
	@Inject
	public DockerXOPMSpecs(ObjectFactory objects) {
		action = objects.property(String.class);
		bundleDir = objects.property(String.class);
		packageName = objects.property(String.class);
		defaultChannel = objects.property(String.class);
		tool = objects.property(String.class);
		mode = objects.property(String.class);
		outputPrefix = objects.property(String.class);
		outputFormat = objects.property(String.class);
		clean = objects.property(Boolean.class);
		clean.set(false);
		overwriteMetadata = objects.property(Boolean.class);
		overwriteMetadata.set(false);
		push = objects.property(Boolean.class);
		push.set(false);
		// A new list property is empty, in Gradle 4.4 as in 8.
		channels = objects.listProperty(String.class);
		bundleImages = objects.listProperty(String.class);
		bundleSources = objects.listProperty(String.class);
	}

	public Property<String> getAction() {
		return action;
	}

	public Property<String> getBundleDir() {
		return bundleDir;
	}

	public Property<String> getPackageName() {
		return packageName;
	}

	public Property<String> getDefaultChannel() {
		return defaultChannel;
	}

	public Property<String> getTool() {
		return tool;
	}

	public Property<String> getMode() {
		return mode;
	}

	public Property<String> getOutputPrefix() {
		return outputPrefix;
	}

	public Property<String> getOutputFormat() {
		return outputFormat;
	}

	public Property<Boolean> getClean() {
		return clean;
	}

	public Property<Boolean> getOverwriteMetadata() {
		return overwriteMetadata;
	}

	public Property<Boolean> getPush() {
		return push;
	}

	public ListProperty<String> getChannels() {
		return channels;
	}

	public ListProperty<String> getBundleImages() {
		return bundleImages;
	}

	public ListProperty<String> getBundleSources() {
		return bundleSources;
	}

}
