/*
 * Holds the fixed strings of the plug-in builder: the banner text, the command-line option names,
 * the usage text and the manifest header prefixes, all read by PluginBuilder through a static
 * import.
 */
package org.zensator.pluginbuilder;

public class Constants {

	public static final String CAPTION = "Plug-in Builder for Zensator framework";
	public static final String VERSION = "version: 0.0.1";
	public static final String PROGRAM_NAME = "zensatorPluginBuilder.jar";
	public static final String DEST_DIR_OPTION = "-destDir";
	public static final String PLUGIN_DIR_OPTION = "-pluginDir";
	public static final String DETAILED_OPTION = "-detailed";
	public static final String HELP_OPTION = "-help";
	/**
	 * Built from the option constants, so renaming an option also changes the help text that
	 * writeUsageAndExit prints.
	 */
	public static final String USAGE = "\nUsage:\n" + PROGRAM_NAME + " [options]\n\n" + "Available options:\n"
			+ "\t" + PLUGIN_DIR_OPTION + " <dir>:\tThe plug-in project main folder.\n" + "\t\t\t\t(Default: current folder)\n"
			+ "\t" + DEST_DIR_OPTION + " <dir>:\t\tThe destination directory, where the plug-in\n"
			+ "\t\t\t\twill be created. Relative path from the\n" + "\t\t\t\tpluginDir.\n"
			+ "\t\t\t\t(Default: \"dist\")\n" + "\t" + DETAILED_OPTION + " <true|false>:\tShow the result of the jar executions.\n"
			+ "\t\t\t\t(Default: false)\n" + "\t" + HELP_OPTION + ":\t\t\tShow this message.";
	/**
	 * Both tags include the colon, so PluginBuilder can take the value from right after the tag's
	 * length.
	 */
	public static final String PLUGIN_NAME_MANIFEST_TAG = "Bundle-SymbolicName:";
	public static final String PLUGIN_VERSION_MANIFEST_TAG = "Bundle-Version:";

}
