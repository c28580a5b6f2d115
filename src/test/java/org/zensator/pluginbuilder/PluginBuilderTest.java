/*
 * Builds a fake plug-in folder in a JUnit temp directory and runs PluginBuilder as a separate
 * process with command-line options. Each test then checks the printed text, the exit status and
 * the jars written under the chosen output folder. run() records the exit status in a field, so
 * tests read it right after the call it belongs to. Some tests call makePlugin and run several
 * times against the same temp folder, so each later step also sees files left by the earlier ones.
 */
package org.zensator.pluginbuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the tool in a child JVM, as a user does, on a small plug-in folder it makes.
 */
class PluginBuilderTest {

	/**
	 * Name foo and version 1.2, so the expected jars are foo_1.2.jar and foo_datatypes_1.2.jar.
	 */
	private static final String MANIFEST = "Manifest-Version: 1.0\nBundle-SymbolicName: foo\nBundle-Version: 1.2\n";

	@TempDir
	File plugin;

	private int exitStatus;

	/**
	 * The file bodies are not real class or dex data, since the tests only check entry names.
	 * Calling this again rewrites every file, which restores a deleted classes.dex and swaps the
	 * manifest between steps.
	 */
	private void makePlugin(String manifest) throws IOException {
		FileUtils.writeStringToFile(new File(plugin, "bin/classes/org/x/Foo.class"), "foo", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(plugin, "bin/classes/org/x/context/FooData.class"), "data", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(plugin, "bin/classes.dex"), "dex", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(plugin, "assets/a.txt"), "asset", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(plugin, "META-INF/MANIFEST.MF"), manifest, StandardCharsets.UTF_8);
	}

	/**
	 * Starts a JVM from the same java.home with the test classpath, so the child process runs the
	 * PluginBuilder under test.
	 */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), PluginBuilder.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so error messages are part of the returned text.
		Process proc = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor; waiting first could stall once the child fills the
		// pipe buffer.
		String output = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitStatus = proc.waitFor();
		return output;
	}

	private static List<String> entries(File jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			return Collections.list(jarFile.entries()).stream().map(e -> e.getName()).toList();
		}
	}

	@Test
	void buildsThePluginJarAndCleansTheStaging() throws Exception {
		makePlugin(MANIFEST);
		String output = run("-pluginDir", plugin.getPath());
		assertTrue(output.trim().endsWith("BUILD SUCCESSFUL!"), output);
		assertFalse(output.contains("adding:"), output);
		File dist = new File(plugin, "dist");
		// Sorting makes the check independent of File.list order, and it requires exactly these
		// two jars.
		assertEquals(Arrays.asList("foo_1.2.jar", "foo_datatypes_1.2.jar"), Arrays.stream(dist.list()).sorted().toList());
		File jar = new File(dist, "foo_1.2.jar");
		assertTrue(entries(jar).containsAll(Arrays.asList("META-INF/MANIFEST.MF", "classes.dex", "org/x/Foo.class",
				"org/x/context/FooData.class", "assets/a.txt")), entries(jar).toString());
		try (JarFile jarFile = new JarFile(jar)) {
			assertEquals("foo", jarFile.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"));
		}
	}

	@Test
	void destDirOptionAndCaseInsensitiveNames() throws Exception {
		makePlugin(MANIFEST);
		// Option names are matched without regard to case, and a relative destDir is resolved
		// inside the plug-in folder.
		run("-PLUGINDIR", plugin.getPath(), "-destDir", "out");
		assertTrue(new File(plugin, "out/foo_1.2.jar").isFile());
		// "." is rejected with a warning, and the build falls back to dist.
		String output = run("-pluginDir", plugin.getPath(), "-destDir", ".");
		assertTrue(output.contains("you don't want to use the current folder"), output);
		assertTrue(new File(plugin, "dist/foo_1.2.jar").isFile());
	}

	@Test
	void detailedPrintsWhatJarWrote() throws Exception {
		makePlugin(MANIFEST);
		String output = run("-pluginDir", plugin.getPath(), "-detailed", "true");
		assertTrue(output.contains("adding: org/x/Foo.class"), output);
		assertTrue(output.contains("adding: assets/a.txt"), output);
	}

	@Test
	void helpAndErrorsPrintTheUsage() throws Exception {
		// -help prints the usage but must not report a failed build.
		String output = run("-help");
		assertTrue(output.contains("Usage:"), output);
		assertFalse(output.contains("BUILD FAILED!"), output);

		output = run("-bogus", "x");
		assertTrue(output.contains("Error! Invalid parameters.") && output.contains("Usage:") && output.contains("BUILD FAILED!"), output);
		assertEquals(1, exitStatus);

		output = run("-pluginDir", new File(plugin, "missing").getPath());
		assertTrue(output.contains("The plugin directory doesn't exist") && output.contains("Usage:") && output.contains("BUILD FAILED!"), output);
		assertEquals(1, exitStatus);

		makePlugin(MANIFEST);
		// Without classes.dex the build must fail with exit status 1.
		new File(plugin, "bin/classes.dex").delete();
		output = run("-pluginDir", plugin.getPath());
		assertTrue(output.contains("doesn't find some file") && output.contains("BUILD FAILED!"), output);
		assertEquals(1, exitStatus);

		// "Bundle-Version 1.2" has no colon, so the manifest is malformed; the expected error
		// names the default jar, plugin_1.0.0.jar.
		makePlugin("Manifest-Version: 1.0\nBundle-Version 1.2\n");
		output = run("-pluginDir", plugin.getPath());
		assertTrue(output.contains("couldn't create the \"plugin_1.0.0.jar\" file") && output.contains("BUILD FAILED!"), output);
		assertEquals(1, exitStatus);
	}

	@Test
	void datatypesJarHoldsOnlyTheContextClasses() throws Exception {
		makePlugin(MANIFEST);
		run("-pluginDir", plugin.getPath());
		File jar = new File(plugin, "dist/foo_datatypes_1.2.jar");
		List<String> names = entries(jar);
		assertTrue(names.contains("org/x/context/FooData.class"), names.toString());
		// The "assets/" directory entry is checked, so no asset folder may appear in the datatypes
		// jar.
		assertFalse(names.contains("org/x/Foo.class") || names.contains("classes.dex") || names.contains("assets/"), names.toString());
		try (JarFile jarFile = new JarFile(jar)) {
			assertEquals("true", jarFile.getManifest().getMainAttributes().getValue("Sealed"));
			assertNull(jarFile.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"));
		}
		// The main jar still holds the context classes as well.
		assertTrue(entries(new File(plugin, "dist/foo_1.2.jar")).containsAll(Arrays.asList("org/x/Foo.class", "org/x/context/FooData.class")));
	}

	@Test
	void jarNamesComeFromTheManifestTags() throws Exception {
		// Tags indented with spaces must still be found.
		makePlugin("Manifest-Version: 1.0\n  Bundle-SymbolicName: bar\n  Bundle-Version: 2.0\n");
		run("-pluginDir", plugin.getPath());
		assertTrue(new File(plugin, "dist/bar_2.0.jar").isFile(), Arrays.toString(new File(plugin, "dist").list()));

		// Without the tags the name defaults to plugin_1.0.0. The exact list also expects the
		// bar_2.0 jars from the step above to be gone from dist.
		makePlugin("Manifest-Version: 1.0\n");
		run("-pluginDir", plugin.getPath());
		assertEquals(Arrays.asList("plugin_1.0.0.jar", "plugin_datatypes_1.0.0.jar"), Arrays.stream(new File(plugin, "dist").list()).sorted().toList());

		// A '|' in the name must be rejected with exit status 1.
		makePlugin("Manifest-Version: 1.0\nBundle-SymbolicName: a|b\n");
		String output = run("-pluginDir", plugin.getPath());
		assertTrue(output.contains("Invalid plugin name or version"), output);
		assertEquals(1, exitStatus);
	}

}
